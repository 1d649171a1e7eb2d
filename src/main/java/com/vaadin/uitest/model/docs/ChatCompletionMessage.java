package com.vaadin.uitest.model.docs;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * One message of a chat with the LLM, as the chat completions API takes it.
 */
public record ChatCompletionMessage(Role role, String content) {

    public enum Role {
        SYSTEM, USER, ASSISTANT;

        @JsonValue
        public String value() {
            return name().toLowerCase();
        }
    }
}
