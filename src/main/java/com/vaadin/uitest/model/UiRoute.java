package com.vaadin.uitest.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vaadin.uitest.model.scenario.TestScenarios;

import java.io.File;

/**
 * A view of the application: where its source is, where the browser finds it, what it renders,
 * its Gherkin scenarios and the test written for it. The view itself is the root of its
 * component tree.
 */
public class UiRoute extends UiComponent {
    private String route;
    private String file;
    private String source;
    private String html;
    private String gherkin;
    private String framework;
    private String baseUrl;
    private String testfile;
    private String testClass;
    private String testsDir;
    private String projectRoot;
    @JsonIgnore
    private TestScenarios testScenarios;

    /**
     * Java tests are named after the view's class with the IT suffix, in its package folder under
     * testsDir. Node specs keep the view's path from its frontend folder (or after src/main/), with
     * .spec.ts in place of the source's ending, under testsDir. A null test framework takes the
     * default of the view's framework.
     */
    public void computeTestName(File testsDir, TestFramework testFramework) {
        if (testFramework == null) {
            testFramework = Framework.getByValue(framework).getDefaultTestFramework();
        }
        this.testsDir = testsDir.getPath();
        if (TestFramework.PLAYWRIGHT_NODE.equals(testFramework)) {
            String path = file.contains("frontend/") ? file.substring(file.indexOf("frontend/"))
                    : file.replaceFirst("^.*?src/main/", "");
            testClass = getClassName();
            testfile = new File(testsDir, path.replaceFirst("\\.\\w+$", ".spec.ts")).getPath();
        } else {
            testClass = getClassName() + "IT";
            testfile = new File(testsDir, testClass.replace('.', '/') + ".java").getPath();
        }
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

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

    public String getGherkin() {
        return gherkin;
    }

    public void setGherkin(String gherkin) {
        this.gherkin = gherkin;
    }

    public String getFramework() {
        return framework;
    }

    public void setFramework(String framework) {
        this.framework = framework;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getTestfile() {
        return testfile;
    }

    public void setTestfile(String testfile) {
        this.testfile = testfile;
    }

    public String getTestClass() {
        return testClass;
    }

    public void setTestClass(String testClass) {
        this.testClass = testClass;
    }

    public String getTestsDir() {
        return testsDir;
    }

    public void setTestsDir(String testsDir) {
        this.testsDir = testsDir;
    }

    public String getProjectRoot() {
        return projectRoot;
    }

    public void setProjectRoot(String projectRoot) {
        this.projectRoot = projectRoot;
    }

    public TestScenarios getTestScenarios() {
        return testScenarios;
    }

    public void setTestScenarios(TestScenarios testScenarios) {
        this.testScenarios = testScenarios;
    }
}
