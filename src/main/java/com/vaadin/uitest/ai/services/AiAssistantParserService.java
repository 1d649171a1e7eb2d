package com.vaadin.uitest.ai.services;

import com.vaadin.uitest.ai.AiArguments;
import com.vaadin.uitest.ai.LLMService;
import com.vaadin.uitest.ai.docs.OpenAIService;
import com.vaadin.uitest.ai.openai.AssistantService;
import com.vaadin.uitest.ai.utils.PromptUtils;
import com.vaadin.uitest.model.docs.ChatCompletionMessage;

import java.util.List;
import java.util.UUID;

/**
 * LLM service of the AI assistant that writes the Gherkin scenarios of a view from a streamed
 * answer.
 */
public class AiAssistantParserService implements LLMService {

    private final AssistantService assistantService = new AssistantService(new OpenAIService());

    /**
     * The question takes the view's kind twice, then its cleaned source and HTML.
     */
    @Override
    public String getPromptTemplate(AiArguments aiArguments) {
        String name = aiArguments.getFramework().getLabel();
        return String.format(prompts().get(PARSER_ASSISTANT_QUESTION), name, name,
                PromptUtils.cleanSourceCode(aiArguments.getSource(), aiArguments.getFramework()),
                PromptUtils.cleanHtml(aiArguments.getHtml()));
    }

    @Override
    public String requestAI(AiArguments aiArguments) {
        List<ChatCompletionMessage> history = List.of(
                new ChatCompletionMessage(ChatCompletionMessage.Role.SYSTEM,
                        getChatAssistantSystemMessage("Bart", aiArguments.getFramework())),
                new ChatCompletionMessage(ChatCompletionMessage.Role.USER, aiArguments.getPrompt()));
        return assistantService.getCompletionStream(history, UUID.randomUUID().toString());
    }
}
