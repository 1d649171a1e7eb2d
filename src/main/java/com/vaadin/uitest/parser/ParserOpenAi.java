/*
 * ParserLLM subclass tied to ChatGPTParserOpenAiService. Both constructors defer to the parent,
 * the second passing a base URL, and getService obtains the service from
 * LLMService.ServiceLocator.createService.
 */
package com.vaadin.uitest.parser;

import com.vaadin.uitest.ai.ChatGPTParserOpenAiService;
import com.vaadin.uitest.ai.LLMService;

public class ParserOpenAi extends ParserLLM<ChatGPTParserOpenAiService> {


    public ParserOpenAi() {
        super();
    }

    public ParserOpenAi(String baseUrl) {
        super(baseUrl);
    }

    @Override
    ChatGPTParserOpenAiService getService() {
        return LLMService.ServiceLocator.createService(ChatGPTParserOpenAiService.class);
    }

}
