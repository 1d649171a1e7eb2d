/*
 * Fills the full-AI parser prompt templates: one from cleaned Java source for Gherkin scenarios,
 * and two from the cleaned current DOM plus a UI action, for updating the action or generating a
 * JavaScript snippet.
 */
package com.vaadin.uitest.ai;

import com.vaadin.uitest.ai.prompts.AiPrompts;
import com.vaadin.uitest.ai.utils.PromptUtils;

public class ChatGPTParserFullService extends ChatGPTParserLiteService {

    public String getGherkinTestScenariosGenerationTemplate(String javaSource) {
        return String.format(AiPrompts.parserFullAiGherkinScenarios(), PromptUtils.cleanJavaCode(javaSource));
    }

    public String getUpdateUiActionTemplate(String currentDomState, String uiAction) {
        return String.format(AiPrompts.parserFullAiUpdateAction(), PromptUtils.cleanHtml(currentDomState), uiAction);
    }

    public String getUiActionJsSnippetGenerationTemplate(String currentDomState, String uiAction) {
        return String.format(AiPrompts.parserFullAiUpdateSnippet(), PromptUtils.cleanHtml(currentDomState), uiAction);
    }
}
