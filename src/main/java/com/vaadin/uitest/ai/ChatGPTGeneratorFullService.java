package com.vaadin.uitest.ai;

import com.vaadin.uitest.ai.ChatGPTGeneratorService.ChatGPTGeneratorLiteService;
import com.vaadin.uitest.ai.prompts.AiPrompts;

public class ChatGPTGeneratorFullService extends ChatGPTGeneratorLiteService {

    @Override
    public String getPrompt() {
        // The Java Playwright heading comes first, followed by the full AI instructions.
        return AiPrompts.generateHeadingPlaywrightJava() + AiPrompts.generateFullAi();
    }

    /**
     * The heading takes the view's kind before the Gherkin, the class name and the URL.
     */
    @Override
    public String getPromptTemplate(AiArguments aiArguments) {
        return String.format(getPrompt(), aiArguments.getFramework().getLabel(), aiArguments.getGherkin(),
                aiArguments.getTestClassName(), aiArguments.getViewUrl());
    }

}
