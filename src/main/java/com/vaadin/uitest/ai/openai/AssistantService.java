/*
 * Spring service that checks a chat history and hands it to OpenAIService for completion text. The
 * two methods treat an empty history differently: getCompletionStream returns a fixed error
 * message as its ordinary result, while getCompletionString throws a RuntimeException. A non-empty
 * history is passed on as given.
 */
package com.vaadin.uitest.ai.openai;

import com.vaadin.uitest.ai.docs.OpenAIService;
import com.vaadin.uitest.model.docs.ChatCompletionMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AssistantService {

  private static final Logger LOGGER = LoggerFactory.getLogger(AssistantService.class);

  private final OpenAIService openAIService;

  public AssistantService(OpenAIService openAIService) {
      this.openAIService = openAIService;
  }

  public String getCompletionStream(List<ChatCompletionMessage> history, String sessionId) {
    // A null history throws NullPointerException here, before the empty check is reached.
    LOGGER.debug("History size {}", history.size());
    if (history.isEmpty()) {
      LOGGER.error("History is empty");
      return "ChatCompletionHistory was empty. Could not generate completion.";
    }
    return openAIService.generateCompletionStringForAssistant(history);
  }

  public String getCompletionString(List<ChatCompletionMessage> history) {
    LOGGER.debug("History size {}", history.size());
    if (history.isEmpty()) {
      throw new RuntimeException("History is empty");
    }

    return openAIService.generateCompletionString(history);
  }
}
