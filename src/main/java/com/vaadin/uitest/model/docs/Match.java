/*
 * Read-only Jackson target for one scored result, with a Double score and a string-to-string
 * metadata map. JSON properties other than these are ignored instead of failing deserialization.
 */
package com.vaadin.uitest.model.docs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Match {
    /**
     * Boxed, so a result without a score leaves this null rather than zero.
     */
    private Double score;

    private Map<String, String> metadata;

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public Double getScore() {
        return score;
    }
}
