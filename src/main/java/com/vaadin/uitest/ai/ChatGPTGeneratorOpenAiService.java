/*
 * Writes a view's test by sending the prompt as one user message to an AssistantService built on
 * OpenAIService, and returns the completion text; the prompt itself comes from
 * getGeneratorPromptTemplate.
 */
package com.vaadin.uitest.ai;

import com.vaadin.uitest.ai.docs.OpenAIService;
import com.vaadin.uitest.ai.openai.AssistantService;
import com.vaadin.uitest.model.docs.ChatCompletionMessage;

import java.util.List;

/**
 * LLM service that writes a view's test through a plain chat completion.
 */
public class ChatGPTGeneratorOpenAiService implements LLMService {

    private final AssistantService assistantService = new AssistantService(new OpenAIService());

    @Override
    public String getPromptTemplate(AiArguments aiArguments) {
        return getGeneratorPromptTemplate(aiArguments);
    }

    @Override
    public String requestAI(AiArguments aiArguments) {
        // No system message or earlier history is sent, so the prompt alone is the whole
        // conversation.
        return assistantService.getCompletionString(
                List.of(new ChatCompletionMessage(ChatCompletionMessage.Role.USER, aiArguments.getPrompt())));
    }
}
