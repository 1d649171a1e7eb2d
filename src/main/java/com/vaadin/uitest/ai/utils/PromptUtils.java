package com.vaadin.uitest.ai.utils;

import com.vaadin.uitest.ai.ChatGPTParserLiteService;
import com.vaadin.uitest.model.Framework;

/**
 * Shortens the sources and the HTML put into prompts.
 */
public class PromptUtils {

    public static String cleanHtml(String html) {
        return ChatGPTParserLiteService.cleanHtmlCode(html);
    }

    public static String cleanJavaCode(String source) {
        return ChatGPTParserLiteService.cleanJavaCode(source);
    }

    /**
     * The Java cleaning is for Java sources only; TypeScript views are kept as they are.
     */
    public static String cleanSourceCode(String source, Framework framework) {
        return Framework.FLOW.equals(framework) ? cleanJavaCode(source) : source;
    }
}
