package com.vaadin.uitest.ai.services;

public class AiServiceConstants {

    /**
     * The base URL of every OpenAI client. Can be overridden with -Dai.url, for example to point at a
     * stand-in on this machine. It is read once, when the class initializes.
     */
    public static String OPENAI_API_URL = System.getProperty("ai.url", "https://api.openai.com");

    public static final String OPENAI_API_COMPLETIONS = "/v1/chat/completions";

    public static final Double TEMPERATURE = 0.1;

    /**
     * Can be overridden with -Dai.model. It is read once, when the class initializes.
     */
    public static String MODEL = System.getProperty("ai.model",
            "gpt-4o-2024-05-13");

}
