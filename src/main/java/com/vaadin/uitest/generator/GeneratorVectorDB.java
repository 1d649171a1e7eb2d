/*
 * Generator whose getService obtains its LLMService from LLMService.ServiceLocator.createService,
 * keyed by the ChatGPTGeneratorVectorDBService class.
 */
package com.vaadin.uitest.generator;

import com.vaadin.uitest.ai.ChatGPTGeneratorVectorDBService;
import com.vaadin.uitest.ai.LLMService;

public class GeneratorVectorDB implements Generator  {

    @Override
    public LLMService getService() {
        return LLMService.ServiceLocator.createService(ChatGPTGeneratorVectorDBService.class);
    }
}
