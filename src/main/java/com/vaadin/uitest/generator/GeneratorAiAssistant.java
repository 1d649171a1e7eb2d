/*
 * Generator that hands out the AI assistant's test-writing LLM service, obtained through the LLM
 * service locator.
 */
package com.vaadin.uitest.generator;

import com.vaadin.uitest.ai.LLMService;
import com.vaadin.uitest.ai.services.AiAssistantGeneratorService;

public class GeneratorAiAssistant implements Generator {

    @Override
    public LLMService getService() {
        return LLMService.ServiceLocator.createService(AiAssistantGeneratorService.class);
    }
}
