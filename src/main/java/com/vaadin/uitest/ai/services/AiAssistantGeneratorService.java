/*
 * Sends the prompt already stored in the arguments to the streaming assistant as a single user
 * message with no system message, and returns the answer text; the template comes from the
 * inherited getGeneratorPromptTemplate.
 */
package com.vaadin.uitest.ai.services;

import com.vaadin.uitest.ai.AiArguments;
import com.vaadin.uitest.ai.LLMService;
import com.vaadin.uitest.ai.docs.OpenAIService;
import com.vaadin.uitest.ai.openai.AssistantService;
import com.vaadin.uitest.model.docs.ChatCompletionMessage;

import java.util.List;
import java.util.UUID;

/**
 * LLM service of the AI assistant that writes a view's test from a streamed answer.
 */
public class AiAssistantGeneratorService implements LLMService {

    private final AssistantService assistantService = new AssistantService(new OpenAIService());

    @Override
    public String getPromptTemplate(AiArguments aiArguments) {
        return getGeneratorPromptTemplate(aiArguments);
    }

    @Override
    public String requestAI(AiArguments aiArguments) {
        // Each request gets a new random UUID string, so no two requests share that identifier.
        return assistantService.getCompletionStream(
                List.of(new ChatCompletionMessage(ChatCompletionMessage.Role.USER, aiArguments.getPrompt())),
                UUID.randomUUID().toString());
    }
}
