/*
 * ParserLLM subclass tied to ChatGPTParserVectorDBService. Both constructors defer to the parent,
 * the second passing a base URL, and getService obtains the service from
 * LLMService.ServiceLocator.createService.
 */
package com.vaadin.uitest.parser;

import com.vaadin.uitest.ai.ChatGPTParserVectorDBService;
import com.vaadin.uitest.ai.LLMService;

public class ParserVectorDB extends ParserLLM<ChatGPTParserVectorDBService> {

    public ParserVectorDB() {
        super();
    }

    public ParserVectorDB(String baseUrl) {
        super(baseUrl);
    }

    @Override
    ChatGPTParserVectorDBService getService() {
        return LLMService.ServiceLocator.createService(ChatGPTParserVectorDBService.class);
    }

}
