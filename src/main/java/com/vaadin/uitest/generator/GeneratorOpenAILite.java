/*
 * Generator whose getService obtains its LLMService from LLMService.ServiceLocator.createService,
 * keyed by the nested ChatGPTGeneratorLiteService class.
 */
package com.vaadin.uitest.generator;

import com.vaadin.uitest.ai.ChatGPTGeneratorService.ChatGPTGeneratorLiteService;
import com.vaadin.uitest.ai.LLMService;

public class GeneratorOpenAILite implements Generator {

    @Override
    public LLMService getService() {
        return LLMService.ServiceLocator.createService(ChatGPTGeneratorLiteService.class);
    }
}
