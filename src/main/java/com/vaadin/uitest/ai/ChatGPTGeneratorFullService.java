package com.vaadin.uitest.ai;

import com.vaadin.uitest.ai.prompts.AiPrompts;

public class ChatGPTGeneratorFullService extends ChatGPTGeneratorLiteService {

    @Override
    public String getPrompt() {
        // The Java Playwright heading comes first, followed by the full AI instructions.
        return AiPrompts.generateHeadingPlaywrightJava() + AiPrompts.generateFullAi();
    }

}
