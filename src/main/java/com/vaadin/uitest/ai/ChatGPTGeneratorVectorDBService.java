/*
 * Writes a view's test by sending the prompt as one user message through DocsAssistantService,
 * which first adds the documentation closest to the view's Gherkin, then joins the streamed answer
 * into one string.
 */
package com.vaadin.uitest.ai;

import com.vaadin.uitest.ai.docs.DocsAssistantService;
import com.vaadin.uitest.ai.docs.OpenAIService;
import com.vaadin.uitest.ai.docs.PineconeService;
import com.vaadin.uitest.model.docs.ChatCompletionMessage;

import java.util.List;
import java.util.UUID;

/**
 * LLM service that writes a view's test with the help of the documentation closest to its Gherkin.
 */
public class ChatGPTGeneratorVectorDBService implements LLMService {

    private final DocsAssistantService docsAssistantService = new DocsAssistantService(new OpenAIService(),
            new PineconeService());

    @Override
    public String getPromptTemplate(AiArguments aiArguments) {
        return getGeneratorPromptTemplate(aiArguments);
    }

    @Override
    public String requestAI(AiArguments aiArguments) {
        // With no system message in this history, DocsAssistantService builds the documentation
        // system message from an empty prefix.
        var history = List.of(new ChatCompletionMessage(ChatCompletionMessage.Role.USER, aiArguments.getPrompt()));
        // The Gherkin, not the source, is embedded for the documentation search; useDocs is true
        // so that search always runs, and the random id only labels the log line for this request.
        return ChatGPTParserVectorDBService.fluxToString(docsAssistantService.getCompletionStream(history,
                aiArguments.getFramework(), aiArguments.getGherkin(), UUID.randomUUID().toString(), true));
    }
}
