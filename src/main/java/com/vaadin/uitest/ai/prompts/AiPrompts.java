/*
 * Builds one service's table of prompt texts. A fixed map of defaults is copied in first. Then the
 * properties resources found along the service's class chain are loaded from the root class down,
 * so each later load replaces only the keys it names. Callers read a prompt by key through get.
 * The static accessors return the built-in constants directly and never see an override.
 */
package com.vaadin.uitest.ai.prompts;

import com.vaadin.uitest.ai.LLMService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The prompts of a service, by the keys in LLMService. Each key gives its constant from
 * GeneratorPrompts or ParserPrompts, unless a properties resource beside the service class, or
 * one of its superclasses, overrides it. The resource is named after the class without its
 * "Service", "ParserService" or "GeneratorService" ending, so FooParserService reads
 * Foo.properties; a subclass's resource wins over its superclass's.
 */
public class AiPrompts {

    /**
     * Only these twelve keys have defaults; any other key resolves only if a loaded resource
     * defines it. The React keys take the NODE generator prompts. Map.ofEntries rejects duplicate
     * keys, so two LLMService constants with the same value would fail class initialisation.
     */
    private static final Map<String, String> DEFAULTS = Map.ofEntries(
            Map.entry(LLMService.PARSER_ASSISTANT_QUESTION, ParserPrompts.PARSER_VECTORDB_QUESTION),
            Map.entry(LLMService.PARSER_SYSTEM_MSG_LIT, ParserPrompts.PARSER_VECTORDB_SYSTEM_MSG_LIT),
            Map.entry(LLMService.PARSER_SYSTEM_MSG_REACT, ParserPrompts.PARSER_VECTORDB_SYSTEM_MSG_REACT),
            Map.entry(LLMService.PARSER_SYSTEM_MSG_FLOW, ParserPrompts.PARSER_VECTORDB_SYSTEM_MSG_FLOW),
            Map.entry(LLMService.GENERATE_LOGIN_PLAYWRIGHT_REACT, GeneratorPrompts.GENERATE_LOGIN_PLAYWRIGHT_NODE),
            Map.entry(LLMService.GENERATE_LOGIN_PLAYWRIGHT_JAVA, GeneratorPrompts.GENERATE_LOGIN_PLAYWRIGHT_JAVA),
            Map.entry(LLMService.GENERATE_IMPORTS_PLAYWRIGHT_REACT, GeneratorPrompts.GENERATE_IMPORTS_PLAYWRIGHT_NODE),
            Map.entry(LLMService.GENERATE_IMPORTS_PLAYWRIGHT_JAVA, GeneratorPrompts.GENERATE_IMPORTS_PLAYWRIGHT_JAVA),
            Map.entry(LLMService.GENERATE_SNIPPETS, GeneratorPrompts.SNIPPETS),
            Map.entry(LLMService.GENERATE_IMPORTS, GeneratorPrompts.IMPORTS),
            Map.entry(LLMService.GENERATE_HEADING_PLAYWRIGHT_REACT, GeneratorPrompts.GENERATE_HEADING_PLAYWRIGHT_NODE),
            Map.entry(LLMService.GENERATE_HEADING_PLAYWRIGHT_JAVA, GeneratorPrompts.GENERATE_HEADING_PLAYWRIGHT_JAVA));

    private final Properties prompts = new Properties();

    public AiPrompts(Class<?> serviceClass) {
        // The defaults go in before any resource is read, so a resource needs to list only the
        // keys it changes.
        prompts.putAll(DEFAULTS);
        List<Class<?>> classes = new ArrayList<>();
        // Inserting at index 0 while walking up puts the root first; for a service extending
        // Object directly the order is [Object, AiAssistantParserService].
        for (Class<?> c = serviceClass; c != null; c = c.getSuperclass()) {
            classes.add(0, c);
        }
        for (Class<?> c : classes) {
            // The regex strips an optional Parser or Generator together with a trailing Service,
            // so AiAssistantParserService reads AiAssistant.properties. A name without that
            // ending, such as Object, is kept whole and gives Object.properties.
            String name = c.getSimpleName().replaceFirst("(Parser|Generator)?Service$", "") + ".properties";
            // A relative name is resolved against the class's own package, so the file must sit
            // beside the class; when it is absent, the class is skipped.
            try (InputStream stream = c.getResourceAsStream(name)) {
                if (stream != null) {
                    // Reading through a UTF-8 Reader avoids the ISO-8859-1 decoding that
                    // Properties.load(InputStream) applies.
                    prompts.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Returns null for an unknown key.
     */
    public String get(String key) {
        return prompts.getProperty(key);
    }

    public static String generateHeadingPlaywrightJava() {
        return GeneratorPrompts.GENERATE_HEADING_PLAYWRIGHT_JAVA;
    }

    public static String generateFullAi() {
        return GeneratorPrompts.GENERATE_FULL_AI;
    }

    public static String parserVectorDBQuestion() {
        return ParserPrompts.PARSER_VECTORDB_QUESTION;
    }

    public static String parserVectorDBSystemMsgFlow() {
        return ParserPrompts.PARSER_VECTORDB_SYSTEM_MSG_FLOW;
    }

    public static String parserVectorDBSystemMsgLit() {
        return ParserPrompts.PARSER_VECTORDB_SYSTEM_MSG_LIT;
    }

    public static String parserVectorDBSystemMsgReact() {
        return ParserPrompts.PARSER_VECTORDB_SYSTEM_MSG_REACT;
    }

    public static String parserFullAiGherkinScenarios() {
        return ParserPrompts.PARSER_FULL_AI_GHERKIN_SCENARIOS;
    }

    public static String parserFullAiUpdateAction() {
        return ParserPrompts.PARSER_FULL_AI_UPDATE_ACTION;
    }

    public static String parserFullAiUpdateSnippet() {
        return ParserPrompts.PARSER_FULL_AI_UPDATE_SNIPPET;
    }
}
