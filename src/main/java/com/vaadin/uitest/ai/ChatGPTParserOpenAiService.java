/*
 * LLM service that asks the OpenAI assistant to parse a view. It builds a question from the
 * framework, the cleaned source and the cleaned HTML, and sends the prompt after a
 * framework-specific system message. Each request starts a new two-message history, so no
 * conversation carries over between calls.
 */
package com.vaadin.uitest.ai;

import com.vaadin.uitest.ai.docs.OpenAIService;
import com.vaadin.uitest.ai.openai.AssistantService;
import com.vaadin.uitest.ai.prompts.AiPrompts;
import com.vaadin.uitest.ai.utils.PromptUtils;
import com.vaadin.uitest.model.Framework;
import com.vaadin.uitest.model.docs.ChatCompletionMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatGPTParserOpenAiService implements LLMService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChatGPTParserOpenAiService.class);

    private final AssistantService assistantService;

    public ChatGPTParserOpenAiService() {
        // getModel returns the static model name, so calling it before the assistant is built is
        // fine.
        LOGGER.info("Using the {} model", getModel());
        this.assistantService = new AssistantService(new OpenAIService());
    }

    /**
     * Frameworks other than FLOW, LIT and REACT get an empty system message.
     */
    public String getChatAssistantSystemMessage(String name, Framework framework) {
        return switch (framework) {
            case FLOW ->  String.format(AiPrompts.parserVectorDBSystemMsgFlow(), name);
            case LIT -> String.format(AiPrompts.parserVectorDBSystemMsgLit(), name);
            case REACT -> String.format(AiPrompts.parserVectorDBSystemMsgReact(), name);
            default -> "";
        };
    }

    /**
     * The arguments are positional: framework, source, then HTML. The framework fills the first
     * two placeholders, and any other order fails in the casts.
     */
    public String getJavaHtmlTemplate(Object... args) {
        return String.format(AiPrompts.parserVectorDBQuestion(), args[0], args[0],
                PromptUtils.cleanSourceCode((String) args[1], (Framework) args[0]),
                PromptUtils.cleanHtml((String) args[2]));
    }

    @Override
    public String getPromptTemplate(AiArguments aiArguments) {
        return getJavaHtmlTemplate(aiArguments.getFramework(), aiArguments.getSource(), aiArguments.getHtml());
    }

    @Override
    public String requestAI(AiArguments aiArguments) {
        List<ChatCompletionMessage> history = new ArrayList<>();

        history.add(new ChatCompletionMessage(ChatCompletionMessage.Role.SYSTEM,
                getChatAssistantSystemMessage("Bart", aiArguments.getFramework())));

        // The user message is the prompt already held in the arguments; this method does not build
        // it with getPromptTemplate.
        history.add(new ChatCompletionMessage(ChatCompletionMessage.Role.USER, aiArguments.getPrompt()));

        return assistantService.getCompletionString(history);
    }

    @Override
    public String getModel() {
        return OpenAIService.MODEL;
    }
}
