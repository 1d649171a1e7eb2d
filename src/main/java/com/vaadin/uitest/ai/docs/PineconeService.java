package com.vaadin.uitest.ai.docs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vaadin.uitest.ai.utils.KeysUtils;
import com.vaadin.uitest.model.docs.Match;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

/**
 * Client of the Pinecone query API of the documentation index, with the URL and the key from
 * KeysUtils.
 */
public class PineconeService {

    /**
     * The topK documents closest to the vector among those of the framework ("flow" or "hilla"),
     * with their metadata.
     */
    public List<Match> query(List<Double> vector, int topK, String framework) {
        Map<String, Object> body = Map.of("vector", vector, "topK", topK, "includeMetadata", true,
                "filter", Map.of("framework", Map.of("$eq", framework)));
        String answer = OpenAIService.post(KeysUtils.getPineconeUrl() + "/query", "Api-Key",
                KeysUtils.getPineconeKey(), body, HttpResponse.BodyHandlers.ofString()).body();
        return OpenAIService.JSON.convertValue(OpenAIService.json(answer).get("matches"), new TypeReference<>() {
        });
    }
}
