/*
 * Talks to the OpenAI chat completions and embeddings endpoints through one shared HttpClient,
 * with JSON bodies written and read by one shared ObjectMapper. Each request goes through post,
 * which adds the bearer key and the timeout and rejects any status other than 200; answers are
 * read with json and a JSON pointer. Completions come either whole or as a flux of streamed delta
 * pieces, and generateCompletionStringForAssistant joins that stream back into one string.
 */
package com.vaadin.uitest.ai.docs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.uitest.ai.LLMService;
import com.vaadin.uitest.ai.services.AiServiceConstants;
import com.vaadin.uitest.ai.utils.KeysUtils;
import com.vaadin.uitest.model.docs.ChatCompletionMessage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import reactor.core.publisher.Flux;

/**
 * HTTP client of the OpenAI chat completions and embeddings APIs, with the key from KeysUtils and
 * the base URL from AiServiceConstants.OPENAI_API_URL.
 */
public class OpenAIService {

    public static final String MODEL = AiServiceConstants.MODEL;

    private static final String EMBEDDING_MODEL = "text-embedding-3-small";

    static final ObjectMapper JSON = new ObjectMapper();

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public String generateCompletionString(List<ChatCompletionMessage> history) {
        String answer = post(AiServiceConstants.OPENAI_API_URL + AiServiceConstants.OPENAI_API_COMPLETIONS,
                "Authorization", "Bearer " + KeysUtils.getOpenAiKey(), request(history, false),
                HttpResponse.BodyHandlers.ofString()).body();
        // Takes the first choice's message content; if that path is absent, at() gives a missing
        // node whose asText() is an empty string.
        return json(answer).at("/choices/0/message/content").asText();
    }

    /**
     * The pieces of the answer as the server sends them, read when the flux is subscribed.
     */
    public Flux<String> generateCompletionStream(List<ChatCompletionMessage> history) {
        // Flux.defer delays the HTTP call until subscription, so each subscriber sends its own
        // request. Only lines starting with "data:" pass, minus the closing "[DONE]" marker; for
        // example `data: {"choices":[{"delta":{"content":"Hi"}}]}` yields "Hi", and a delta
        // without content yields "" through asText("").
        return Flux.defer(() -> Flux.fromStream(post(AiServiceConstants.OPENAI_API_URL + AiServiceConstants.OPENAI_API_COMPLETIONS,
                        "Authorization", "Bearer " + KeysUtils.getOpenAiKey(), request(history, true),
                        HttpResponse.BodyHandlers.ofLines()).body()))
                .filter(line -> line.startsWith("data:") && !line.substring(5).trim().equals("[DONE]"))
                .map(line -> json(line.substring(5)).at("/choices/0/delta/content").asText(""));
    }

    public String generateCompletionStringForAssistant(List<ChatCompletionMessage> history) {
        // block() waits until the server ends the stream, and an error raised while reading any
        // piece is thrown from this call.
        return generateCompletionStream(history).collect(Collectors.joining()).block();
    }

    public List<Double> createEmbedding(String text) {
        String answer = post(AiServiceConstants.OPENAI_API_URL + "/v1/embeddings",
                "Authorization", "Bearer " + KeysUtils.getOpenAiKey(), Map.of("model", EMBEDDING_MODEL, "input", text),
                HttpResponse.BodyHandlers.ofString()).body();
        List<Double> embedding = new ArrayList<>();
        // Copies the numbers of the first embedding in order; if the path is absent the missing
        // node has no elements and the list stays empty.
        json(answer).at("/data/0/embedding").forEach(value -> embedding.add(value.asDouble()));
        return embedding;
    }

    private static Map<String, Object> request(List<ChatCompletionMessage> history, boolean stream) {
        // Map.of rejects null values, so a null history throws NullPointerException before any
        // request is sent.
        return Map.of("model", MODEL, "messages", history, "temperature", AiServiceConstants.TEMPERATURE,
                "stream", stream);
    }

    /**
     * Posts the body as JSON. An answer other than 200 throws, with its status.
     */
    static <T> HttpResponse<T> post(String url, String header, String value, Object body,
            HttpResponse.BodyHandler<T> handler) {
        try {
            // The per-request timeout is in seconds from LLMService.getTimeout(); expiry throws
            // HttpTimeoutException, an IOException, which reaches the caller as
            // UncheckedIOException.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(LLMService.getTimeout()))
                    .header("Content-Type", "application/json").header(header, value)
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))).build();
            HttpResponse<T> response = CLIENT.send(request, handler);
            // A non-200 status becomes an IOException with the status and URL, wrapped below like
            // a network failure; the response body is not put in the message.
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + " from " + url);
            }
            return response;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    static JsonNode json(String text) {
        try {
            return JSON.readTree(text);
        } catch (JsonProcessingException e) {
            // JsonProcessingException is checked, so it is wrapped to let json be called inside
            // the flux's map lambda.
            throw new UncheckedIOException(e);
        }
    }
}
