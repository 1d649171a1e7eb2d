/*
 * Runs the AI assistant parser and generator against a sample Flow app found at a fixed relative
 * path. Each test loads the views model, then takes the route whose class name contains VIEW. One
 * ignored test visits every view's HTML on a running app at localhost:8080. testParser generates
 * scenarios for the one route and writes the model back to the file it was read from. The
 * generator and dependency tests compute the route's test name before producing output inside the
 * sample project's framework-specific test directory.
 */
package com.vaadin.uitest;

import com.vaadin.uitest.base.AbstractTest;
import com.vaadin.uitest.generator.Generator;
import com.vaadin.uitest.model.TestFramework;
import com.vaadin.uitest.model.UiModel;
import com.vaadin.uitest.model.UiRoute;
import com.vaadin.uitest.parser.Parser;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Ignore;
import org.junit.Test;

public class PromptTesterTest extends AbstractTest {

    // File to save json information
    String PROJECT = "../../sample-flow-app/";
    /**
     * Matched as a substring of each route's class name, so the first route whose class name
     * contains it is used, and null comes back when none does.
     */
    String VIEW = "AddressFormView";
    /**
     * The model is read from this file and overwritten with Parser.toJson output, so after a run
     * the file holds the serialized model.
     */
    File viewsFile = new File(PROJECT, "views.yml");

    // Read src and html
    @Test
    @Ignore
    public void readAllSrcAndHtml_SampleFlowApp() throws Exception {
        // Skipped, not failed, unless something answers at localhost:8080.
        Assume.assumeTrue(isBrowserRunning());

        // Load Java Source and Html
        UiModel model = loadModel(viewsFile.getAbsolutePath());
        // With forceVisit false, routes that already hold non-blank HTML are not fetched again.
        visitHtmlViews(model, TestCodeGenerator.getParserImplementation(
                TestCodeGenerator.AI_ASSISTANT, "http://localhost:8080"),
                false);

        // Save to json
        FileUtils.writeStringToFile(viewsFile, Parser.toJson(model), "UTF-8");
    }

    /**
     * Read src and html for a specific Route View and generate the gherkin
     * scenarios.
     *
     */
    @Test
    public void testParser() throws Exception {
        // pre-requisites
        Assume.assumeTrue(isRealCallsEnabled());
        // Both assumptions must hold, or JUnit reports the test as skipped.
        Assume.assumeTrue(isTokenSet());

        // Load Java Source and Html
        UiModel model = loadModel(viewsFile.getAbsolutePath());
        UiRoute route = getRouteFromModel(model, VIEW);

        // Generate the Fixture and the Scenarios
        Parser parser = TestCodeGenerator.getParserImplementation(
                TestCodeGenerator.AI_ASSISTANT, "http://localhost:8080");

        // The route is one of the objects in model.getViews(), so anything the parser stores on it
        // is part of the model saved below.
        parser.generateTestScenarios(route);

        // Save to json
        FileUtils.writeStringToFile(viewsFile, Parser.toJson(model), "UTF-8");
    }

    @Test
    @Ignore
    public void testGenerator() throws Exception {
        // pre-requisites
        Assume.assumeTrue(isRealCallsEnabled());
        Assume.assumeTrue(isTokenSet());

        // Load Java Source and Html
        UiModel model = loadModel(viewsFile.getAbsolutePath());
        UiRoute route = getRouteFromModel(model, VIEW);

        // Generate the Test Class
        File project = new File(PROJECT).getAbsoluteFile();
        // For example, route "flow" selects PLAYWRIGHT_JAVA, giving PROJECT/src/test/java; any
        // other route gives PROJECT/src/test.
        File testDir = new File(project, getTestPath(getTestFramework(route)));
        if (!testDir.exists()) {
            testDir.mkdirs();
        }

        Generator generator = TestCodeGenerator.getGeneratorImplementation(
                TestCodeGenerator.AI_ASSISTANT);

        // Runs first so the route carries its test name and location; writeTestFile gets no path
        // of its own.
        route.computeTestName(testDir, getTestFramework(route));
        String test = generator.generateTest(route, null,
                getTestFramework(route));

        // Save File
        generator.writeTestFile(route, test);
    }

    @Test
    @Ignore
    public void testAddDependencies() throws Exception {
        // Load Java Source and Html
        UiModel model = loadModel(viewsFile.getAbsolutePath());
        UiRoute route = getRouteFromModel(model, VIEW);

        // Generate Dependencies
        route.computeTestName(new File("src/test/java").getAbsoluteFile(),
                getTestFramework(route));
        File project = new File(PROJECT).getAbsoluteFile();
        File testDir = new File(project, getTestPath(getTestFramework(route)));
        TestCodeGenerator.addTestDependencies(route, project.getAbsolutePath(),
                testDir.getAbsolutePath());
    }

    private TestFramework getTestFramework(UiRoute route) {
        String routeName = route.getRoute();
        // Only a route exactly equal to "flow" selects Java; any other value, null included,
        // selects Node.
        return ("flow".equals(routeName)) ? TestFramework.PLAYWRIGHT_JAVA
                : TestFramework.PLAYWRIGHT_NODE;
    }

    private String getTestPath(TestFramework testFramework) {
        // Node tests live in src/test; every other framework uses src/test/java.
        if (TestFramework.PLAYWRIGHT_NODE.equals(testFramework)) {
            return "src/test";
        } else {
            return "src/test/java";
        }
    }

}
