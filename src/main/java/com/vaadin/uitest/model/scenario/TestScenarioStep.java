package com.vaadin.uitest.model.scenario;

/**
 * One Gherkin step: its type, its text and, apart from the text, the JS snippet that performs or
 * checks it in the browser. After the snippets of an action ran, the page's HTML is kept with it.
 */
public class TestScenarioStep {
    private final TestScenarioStepType type;
    private final String text;
    private final String jsSnippet;
    private String resultHtml;

    public TestScenarioStep(TestScenarioStepType type, String text, String jsSnippet) {
        this.type = type;
        this.text = text;
        this.jsSnippet = jsSnippet;
    }

    public TestScenarioStepType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getJsSnippet() {
        return jsSnippet;
    }

    public String getResultHtml() {
        return resultHtml;
    }

    public void setResultHtml(String resultHtml) {
        this.resultHtml = resultHtml;
    }

    @Override
    public String toString() {
        return type + " " + text;
    }
}
