package com.vaadin.uitest.ai.utils;

/**
 * The keys and the URL of the AI services: from the environment (OPENAI_TOKEN, PINECONE_API_KEY,
 * PINECONE_API_URL) unless setKeys gave them.
 */
public class KeysUtils {

    private static String openAiKey;
    private static String pineconeKey;
    private static String pineconeUrl;

    /**
     * A null value falls back to the environment again.
     */
    public static void setKeys(String aiToken, String pineKey, String pineUrl) {
        openAiKey = aiToken;
        pineconeKey = pineKey;
        pineconeUrl = pineUrl;
    }

    public static String getOpenAiKey() {
        return openAiKey != null ? openAiKey : System.getenv("OPENAI_TOKEN");
    }

    public static String getPineconeKey() {
        return pineconeKey != null ? pineconeKey : System.getenv("PINECONE_API_KEY");
    }

    public static String getPineconeUrl() {
        return pineconeUrl != null ? pineconeUrl : System.getenv("PINECONE_API_URL");
    }
}
