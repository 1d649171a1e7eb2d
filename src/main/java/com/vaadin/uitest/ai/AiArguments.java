/*
 * Holds the inputs of one AI request as mutable fields with plain getters and setters and no
 * checks, so every field stays null until set. LLMService fills prompt, model, framework and
 * Gherkin in its three-argument getGeneratedResponse and then passes the object to requestAI. Its
 * generator prompt template reads the test-related fields.
 */
package com.vaadin.uitest.ai;

import com.vaadin.uitest.model.Framework;
import com.vaadin.uitest.model.TestFramework;
import com.vaadin.uitest.model.UiLogin;

public class AiArguments {
    private String source;
    private String html;
    /**
     * The generator prompt template calls getLabel on this, so it must be set there.
     */
    private Framework framework;
    /**
     * Must be set before getGeneratedResponse(AiArguments), which reads its length for logging.
     */
    private String prompt;
    private String model;
    private String gherkin;
    private String actions;
    private UiLogin login;
    /**
     * Read by the generator prompt template only when testFramework is not PLAYWRIGHT_NODE.
     */
    private String testClassName;
    private String viewUrl;
    /**
     * When null, the generator prompt template leaves out the imports section; login is handled
     * the same way.
     */
    private String imports;
    private TestFramework testFramework;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public Framework getFramework() {
        return framework;
    }

    public void setFramework(Framework framework) {
        this.framework = framework;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getGherkin() {
        return gherkin;
    }

    public void setGherkin(String gherkin) {
        this.gherkin = gherkin;
    }

    public String getActions() {
        return actions;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    public UiLogin getLogin() {
        return login;
    }

    public void setLogin(UiLogin login) {
        this.login = login;
    }

    public String getTestClassName() {
        return testClassName;
    }

    public void setTestClassName(String testClassName) {
        this.testClassName = testClassName;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public void setViewUrl(String viewUrl) {
        this.viewUrl = viewUrl;
    }

    public String getImports() {
        return imports;
    }

    public void setImports(String imports) {
        this.imports = imports;
    }

    public TestFramework getTestFramework() {
        return testFramework;
    }

    public void setTestFramework(TestFramework testFramework) {
        this.testFramework = testFramework;
    }
}
