package com.vaadin.uitest.ai;

import com.theokanning.openai.client.OpenAiApi;
import com.theokanning.openai.completion.chat.ChatCompletionRequest;
import com.theokanning.openai.completion.chat.ChatMessage;
import com.theokanning.openai.service.OpenAiService;
import com.vaadin.uitest.ai.prompts.AiPrompts;
import com.vaadin.uitest.ai.services.AiServiceConstants;
import com.vaadin.uitest.ai.utils.KeysUtils;
import com.vaadin.uitest.model.Framework;
import com.vaadin.uitest.model.TestFramework;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LLMService interface provides an abstraction for interacting with AI Services
 * Wraps common functionality like sending, extracting, requesting a request to the LLM and getting a response
 *
 */

public interface LLMService {

    /**
     * Prompt keys used to retrieve AI system prompts
     */

    String PARSER_ASSISTANT_QUESTION = "PARSER_ASSISTANT_QUESTION";
    String PARSER_SYSTEM_MSG_LIT = "PARSER_SYSTEM_MSG_LIT";
    String PARSER_SYSTEM_MSG_REACT = "PARSER_SYSTEM_MSG_REACT";
    String PARSER_SYSTEM_MSG_FLOW = "PARSER_SYSTEM_MSG_FLOW";
    String GENERATE_LOGIN_PLAYWRIGHT_REACT = "GENERATE_LOGIN_PLAYWRIGHT_REACT";
    String GENERATE_LOGIN_PLAYWRIGHT_JAVA = "GENERATE_LOGIN_PLAYWRIGHT_JAVA";
    String GENERATE_IMPORTS_PLAYWRIGHT_REACT = "GENERATE_IMPORTS_PLAYWRIGHT_REACT";
    String GENERATE_IMPORTS_PLAYWRIGHT_JAVA = "GENERATE_IMPORTS_PLAYWRIGHT_JAVA";
    String GENERATE_SNIPPETS = "GENERATE_SNIPPETS";
    String GENERATE_IMPORTS = "GENERATE_IMPORTS";
    String GENERATE_HEADING_PLAYWRIGHT_REACT = "GENERATE_HEADING_PLAYWRIGHT_REACT";
    String GENERATE_HEADING_PLAYWRIGHT_JAVA = "GENERATE_HEADING_PLAYWRIGHT_JAVA";
    Logger LOGGER = LoggerFactory.getLogger(LLMService.class);

    /**
     * used by by services to get an instance of a specific AIService implementation
     */

    class ServiceLocator {

        /**
         * One cached instance per implementation class, shared by the whole process.
         */
        private static final HashMap<Class<?>, LLMService> SERVICES = new HashMap<>();

        /**
         * @param clazz An Implementation of LLMService to be created or retrieved from the hash map
         * @param <T>   { Clazz object}
         * @return {LLMService} Returns an AI based implementation of {@link LLMService}
         */
        @SuppressWarnings("unchecked")
        public static <T extends LLMService> T createService(Class<T> clazz) {
            LLMService service = SERVICES.get(clazz);
            // isInstance is false for a missing entry, so the first call builds the instance; it
            // also replaces an entry stored under this key with an unrelated type.
            if (!clazz.isInstance(service)) {
                try {
                    // Needs a no-argument constructor; any reflective failure is rethrown
                    // unchecked.
                    service = clazz.getDeclaredConstructor().newInstance();
                    SERVICES.put(clazz, service);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return clazz.cast(service);
        }


        /**
         * Initializes, index's or resets an instance of {@link LLMService} the hash map services
         *
         * @param clazz    An Implementation of {@link LLMService} to be used to sending request to the AI server
         * @param instance A custom AI Service {@link LLMService} instance to be used instead of the default one
         * @param <T>      { Clazz object}
         */

        public static <T extends LLMService> void setService(Class<T> clazz,
                                                             LLMService instance) {
            // Removing the entry makes the next createService call build a fresh instance.
            if (instance == null) {
                SERVICES.remove(clazz);
            } else {
                SERVICES.put(clazz, instance);
            }
        }

        /**
         * @param clazz An Implementation of {@link LLMService} to be reset from the hash map,
         *              if clazz is null resets the whole HashMap
         * @param <T>   { Clazz object}
         */

        public static <T extends LLMService> void reset(Class<T> clazz) {
            if (clazz == null) {
                SERVICES.clear();
            } else {
                setService(clazz, null);
            }
        }
    }

    /**
     * Default method that bundles and passes all AI call Arguments stored in {@link AiArguments} then calls {@link LLMService#getGeneratedResponse(AiArguments)}
     */

    default String getGeneratedResponse(String prompt, Framework framework, String gherkin) {
        AiArguments aiArguments = new AiArguments();
        aiArguments.setPrompt(prompt);
        aiArguments.setModel(getModel());
        aiArguments.setFramework(framework);
        aiArguments.setGherkin(gherkin);
        return getGeneratedResponse(aiArguments);
    }

    /**
     * Default method that logs basic request info like prompt lengths passes AI Arguments to
     * the Implemented {@link LLMService#requestAI} method
     * finally logs the received response extract the code and returns it
     *
     * @param aiArguments AI call Arguments stored in {@link AiArguments}
     * @return Request result return as a String
     */
    default String getGeneratedResponse(AiArguments aiArguments) {
        // Held as a double so the elapsed time below divides into fractional seconds, e.g. 2500 ms
        // gives 2.5.
        double start = System.currentTimeMillis();
        // The "Bytes" figure is the character count. Splitting on non-word characters counts
        // pieces including empty ones, e.g. "a, b" gives 3.
        LOGGER.info("request prompt: {} Bytes - {} Words, model: {}",
                aiArguments.getPrompt().length(),
                aiArguments.getPrompt().split("[^\\w]").length,
                aiArguments.getModel());

        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (System.getProperty("ai.debug") != null && Boolean.getBoolean("ai.debug")) {
            LOGGER.info("--- AI PROMPT:\n{}", aiArguments.getPrompt());
        }

        // The response must be non-null, since its length is read below.
        String aiResponse = requestAI(aiArguments);

        if (System.getProperty("ai.debug") != null && Boolean.getBoolean("ai.debug")) {
            LOGGER.info("--- AI RESPONSE:\n{}", aiResponse);
        }

        LOGGER.info("response: {} Bytes - {} Words, {} secs",
                aiResponse.length(),
                aiResponse.split("[^\\w]").length,
                (System.currentTimeMillis() - start) / 1000);
        // Only the first fenced block is kept, and trim removes the newline left after the fence.
        return extractCode(aiResponse).trim();
    }

    /**
     *
     * Where all the AI request logic is handled, creates the client request, sends it, receives the response.
     *
     */
    String requestAI(AiArguments aiArguments);

    default String getModel() {
        // Overridable with -Dmodel.
        return System.getProperty("model", "gpt-4-1106-preview");
    }

    /**
     *
     *  Used to fetch prompts for the current implementation
     *
     */

    default AiPrompts prompts() {
        // Prompts are looked up per concrete implementation class, and a new AiPrompts is built on
        // every call.
        return new AiPrompts(this.getClass());
    }

    default double getTemperature() {
        // A malformed system property value throws NumberFormatException; the same holds for
        // maxTokens and timeout below.
        return Double.parseDouble(System.getProperty("temperature", "0"));
    }

    default int getMaxTokens() {
        return Integer.parseInt(System.getProperty("maxTokens", "2000"));
    }

    /**
     *
     * Tries to retrieve the ai server request timeout from the "timeout" system property, else defaults to 160
     *
     */
    static int getTimeout() {
        return Integer.parseInt(System.getProperty("timeout", "160"));
    }

    /**
     * The com.theokanning client of the OpenAI API, with the key from KeysUtils, the timeout above
     * and the base URL from AiServiceConstants.OPENAI_API_URL.
     */
    static OpenAiApi openAiApi() {
        return OpenAiService.defaultRetrofit(
                        OpenAiService.defaultClient(KeysUtils.getOpenAiKey(), Duration.ofSeconds(getTimeout())),
                        OpenAiService.defaultObjectMapper())
                .newBuilder().baseUrl(AiServiceConstants.OPENAI_API_URL + "/").build().create(OpenAiApi.class);
    }

    /**
     * Sends the prompt as the single user message of a chat completion and returns the answer.
     */
    default String chatCompletion(OpenAiService client, String prompt) {
        ChatCompletionRequest request = ChatCompletionRequest.builder().model(getModel())
                .temperature(getTemperature()).maxTokens(getMaxTokens())
                .messages(List.of(new ChatMessage("user", prompt))).build();
        return client.createChatCompletion(request).getChoices().get(0).getMessage().getContent();
    }

    /**
     * Provides a regular expression to extract AI-generated code sent as an AI Response in markdown code blocks
     * allowing only a specific set of languages: (java, html...).
     *
     * @param markdown The markdown string containing the AI response with the code snippet.
     * @return Extracted code snippet str, or the passed markdown str if no code is found.
     */
    static String extractCode(String markdown) {
        // Non-greedy with DOTALL, so the match may span lines and stops at the first closing
        // fence. Example: "```java\nint x;\n```" yields "\nint x;\n". A tag outside the list stays
        // as the first line of the result.
        String patternString = "```(?:java|html|javascript|typescript|gherkin)?(.*?)```";
        Pattern pattern = Pattern.compile(patternString, Pattern.DOTALL);

        // Create a matcher with an input string
        Matcher matcher = pattern.matcher(markdown);

        // Check if a match was found
        if (matcher.find()) {
            // Return the matched group
            return matcher.group(1);
        }

        // Text without a complete fenced block is returned unchanged.
        return markdown;
    }

    /* Builds the snippet prompt needed to start writing a fresh test code
     *
     */

    default String getPromptTemplate(AiArguments aiArguments) {
        // Returns null unless an implementation overrides it.
        return null;
    }

    /**
     * Builds the prompt of the test generators: the heading for the test framework (view kind,
     * Gherkin, class name for Java, view URL), then the imports and, when there is a login, the
     * login lines.
     */
    default String getGeneratorPromptTemplate(AiArguments aiArguments) {
        boolean node = TestFramework.PLAYWRIGHT_NODE.equals(aiArguments.getTestFramework());
        String name = aiArguments.getFramework().getLabel();
        String prompt = node
                ? String.format(prompts().get(GENERATE_HEADING_PLAYWRIGHT_REACT), name, aiArguments.getGherkin(),
                        aiArguments.getViewUrl())
                : String.format(prompts().get(GENERATE_HEADING_PLAYWRIGHT_JAVA), name, aiArguments.getGherkin(),
                        aiArguments.getTestClassName(), aiArguments.getViewUrl());
        if (aiArguments.getImports() != null) {
            prompt += String.format(prompts().get(GENERATE_IMPORTS), aiArguments.getImports());
        }
        if (aiArguments.getLogin() != null) {
            prompt += String.format(prompts().get(node ? GENERATE_LOGIN_PLAYWRIGHT_REACT : GENERATE_LOGIN_PLAYWRIGHT_JAVA),
                    aiArguments.getLogin().asArgs());
        }
        return prompt;
    }

    default String getChatAssistantSystemMessage(String name, Framework framework) {
        String promptKey = null;

        // A null framework throws NullPointerException at the switch; frameworks other than these
        // three get an empty message.
        switch (framework) {
            case FLOW -> promptKey = PARSER_SYSTEM_MSG_FLOW;
            case LIT -> promptKey = PARSER_SYSTEM_MSG_LIT;
            case REACT -> promptKey = PARSER_SYSTEM_MSG_REACT;
            default -> {
                return "";
            }
        }

        // The template is a format string that name fills, so a literal percent sign in it must be
        // written as %%.
        return String.format(prompts().get(promptKey), name);
    }

    default String getImports(TestFramework testFramework) {
        String prompt = null;

        // A null testFramework throws NullPointerException; PLAYWRIGHT_NODE uses the REACT-named
        // imports prompt, and other values return null.
        switch (testFramework) {
            case PLAYWRIGHT_NODE -> prompt = prompts().get(GENERATE_IMPORTS_PLAYWRIGHT_REACT);
            case PLAYWRIGHT_JAVA -> prompt = prompts().get(GENERATE_IMPORTS_PLAYWRIGHT_JAVA);
            default -> {
                return null;
            }
        }

        return prompt;
    }
}
