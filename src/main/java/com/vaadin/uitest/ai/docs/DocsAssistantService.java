package com.vaadin.uitest.ai.docs;

import com.vaadin.uitest.model.Framework;
import com.vaadin.uitest.model.docs.ChatCompletionMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;

/**
 * Chat assistant that answers with the help of the documentation closest to the given source.
 */
public class DocsAssistantService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocsAssistantService.class);

    private static final int DOCUMENTS = 3;

    private final OpenAIService openAIService;

    private final PineconeService pineconeService;

    public DocsAssistantService(OpenAIService openAIService, PineconeService pineconeService) {
        this.openAIService = openAIService;
        this.pineconeService = pineconeService;
    }

    /**
     * With useDocs, the source is embedded and the documents of the framework (Flow, or Hilla for
     * Lit and React) closest to it are added to the system message, which is put first. The
     * completion is then streamed.
     */
    public Flux<String> getCompletionStream(List<ChatCompletionMessage> history, Framework framework,
            String source, String id, boolean useDocs) {
        List<ChatCompletionMessage> messages = new ArrayList<>(history);
        if (useDocs) {
            String docs = pineconeService.query(openAIService.createEmbedding(source), DOCUMENTS,
                            Framework.FLOW.equals(framework) ? "flow" : "hilla").stream()
                    .map(match -> match.getMetadata().get("text")).collect(Collectors.joining("\n"));
            LOGGER.info("Chat {}: {} Bytes of documentation", id, docs.length());
            String system = !messages.isEmpty() && messages.get(0).role() == ChatCompletionMessage.Role.SYSTEM
                    ? messages.remove(0).content() : "";
            messages.add(0, new ChatCompletionMessage(ChatCompletionMessage.Role.SYSTEM,
                    system + "\nUse this documentation when it helps:\n" + docs));
        }
        return openAIService.generateCompletionStream(messages);
    }
}
