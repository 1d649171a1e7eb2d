/*
 * ParserLLM subclass tied to ChatGPTParserLiteService. Both constructors defer to the parent, the
 * second passing a base URL, and getService obtains the service from
 * LLMService.ServiceLocator.createService.
 */
package com.vaadin.uitest.parser;

import com.vaadin.uitest.ai.ChatGPTParserLiteService;
import com.vaadin.uitest.ai.LLMService;

public class ParserLiteOpenAI extends ParserLLM<ChatGPTParserLiteService> {

    public ParserLiteOpenAI() {
        super();
    }

    public ParserLiteOpenAI(String baseUrl) {
        super(baseUrl);
    }

    @Override
    ChatGPTParserLiteService getService() {
        return LLMService.ServiceLocator.createService(ChatGPTParserLiteService.class);
    }

}
