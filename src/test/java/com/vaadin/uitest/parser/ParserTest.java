/*
 * Covers a parser's search for routes, Gherkin generation through each parser's service, and
 * recursive parsing, where the actions in the Gherkin are run in a browser.
 */
package com.vaadin.uitest.parser;

import com.vaadin.uitest.TestCodeGenerator;
import com.vaadin.uitest.base.AbstractTest;
import com.vaadin.uitest.model.UiModel;
import com.vaadin.uitest.model.UiRoute;
import com.vaadin.uitest.model.scenario.TestScenarioStep;
import com.vaadin.uitest.model.scenario.TestScenarioStepType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParserTest extends AbstractTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parseRoutesFindsFlowAndHillaViews() throws Exception {
        copyTestProject(folder.getRoot());
        File java = new File(folder.getRoot(), "src/main/java/com/example");
        // @Route without a value gives an empty route, as the expected
        // "com.example.MainView::flow" shows, and the layout's @RoutePrefix("x") does not appear
        // in it.
        FileUtils.writeStringToFile(new File(java, "MainView.java"),
                "package com.example;\n@Route(layout = MainLayout.class)\npublic class MainView {}", StandardCharsets.UTF_8);
        // A route with a :id parameter is still listed, but isValidView rejects it, which gives
        // the single false in the last check.
        FileUtils.writeStringToFile(new File(java, "UserView.java"),
                "package com.example;\n@Route(value = \"user/:id\", layout = MainLayout.class)\nclass UserView {}", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(java, "MainLayout.java"),
                "package com.example;\n@RoutePrefix(\"x\")\nclass MainLayout {}", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder.getRoot(), "src/main/frontend/views/todo.ts"), "", StandardCharsets.UTF_8);
        Parser parser = TestCodeGenerator.getParserImplementation("VectorDB", "http://localhost:8080");

        UiModel model = parser.parseRoutes(folder.getRoot(), new File(folder.getRoot(), "src/main/java").getPath());

        // The model holds the parser's own list, not a copy.
        Assert.assertSame(parser.getViews(), model.getViews());
        Assert.assertEquals(List.of("com.example.HelloWorldView:hello:flow", "com.example.MainView::flow",
                "com.example.UserView:user/:id:flow", "AboutView:about/AboutView:react", "todo:todo:lit"),
                model.getViews().stream().map(v -> v.getClassName() + ":" + v.getRoute() + ":" + v.getFramework()).toList());
        // AboutView comes from frontend/views/about/AboutView.tsx, and its route is that path
        // below views without the extension.
        UiRoute about = model.getViews().get(3);
        Assert.assertEquals("frontend/views/about/AboutView.tsx", about.getFile());
        Assert.assertEquals("http://localhost:8080/", about.getBaseUrl());
        Assert.assertTrue(about.getSource().contains("export default function AboutView"));
        Assert.assertEquals(List.of(true, true, false, true, true), model.getViews().stream().map(Parser::isValidView).toList());
    }

    @Test
    public void eachParserWritesGherkinThroughItsService() throws Exception {
        startStandIns(false);
        for (String name : List.of("VectorDB", "OpenAi", "LiteOpenAI", "AiAssistant")) {
            UiRoute route = getRouteJson("ui-tests.yml", "HelloWorldView");
            route.setGherkin(null);

            // No base URL is given; the Gherkin must start with the Feature line, so the answer's
            // fence is gone, and it must quote the view's 'Your name' label.
            TestCodeGenerator.getParserImplementation(name, null).generateTestScenarios(route);

            Assert.assertTrue(name, route.getGherkin().startsWith("Feature: UI Testing HelloWorldView"));
            Assert.assertTrue(name, route.getGherkin().contains("'Your name'"));
            Assert.assertFalse(name, route.getTestScenarios().getScenarios().get(0).getSteps().isEmpty());
        }
    }

    @Test
    public void recursiveParsingRunsTheActionsInTheBrowser() throws Exception {
        String url = startStandIns(false);
        UiRoute route = getRouteJson("ui-tests.yml", "HelloWorldView");
        route.setBaseUrl(url + "/");
        Parser parser = TestCodeGenerator.getParserImplementation("AiAssistant", url);
        // A system property holds for the whole JVM, so it is cleared in finally to keep it out of
        // later tests.
        System.setProperty("recursive", "true");
        try {
            // Null is passed for the selector, the login HTML and the login route.
            parser.getViewHtml(null, null, null, route);
            parser.parseView(route);
        } finally {
            System.clearProperty("recursive");
        }

        TestScenarioStep action = route.getTestScenarios().getScenarios().get(0).getSteps().stream()
                .filter(s -> s.getType() == TestScenarioStepType.ACTION).findFirst().orElseThrow();
        // The HTML recorded after the first ACTION step is the failure message, so a failing run
        // shows what the page held.
        Assert.assertTrue(action.getResultHtml(), action.getResultHtml().contains("<vaadin-notification-card>Hello</vaadin-notification-card>"));
    }
}
