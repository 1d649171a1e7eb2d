/*
 * Concrete LLM parser that gets an AiAssistantParserService from the LLMService service locator.
 * Both constructors defer to ParserLLM, optionally passing a base URL.
 */
package com.vaadin.uitest.parser;

import com.vaadin.uitest.ai.LLMService;
import com.vaadin.uitest.ai.services.AiAssistantParserService;

public class ParserAiAssistant extends ParserLLM<AiAssistantParserService> {

	public ParserAiAssistant() {
		super();
	}

	public ParserAiAssistant(String baseUrl) {
		super(baseUrl);
	}

	@Override
	AiAssistantParserService getService() {
		return LLMService.ServiceLocator.createService(AiAssistantParserService.class);
	}
}
