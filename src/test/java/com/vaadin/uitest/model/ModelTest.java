/*
 * Checks that the YAML model file keeps views and login through a write and a read, and how
 * TestScenarios.parse types Gherkin steps and takes their JS snippets.
 */
package com.vaadin.uitest.model;

import com.vaadin.uitest.generator.Generator;
import com.vaadin.uitest.model.scenario.TestScenario;
import com.vaadin.uitest.model.scenario.TestScenarioStep;
import com.vaadin.uitest.model.scenario.TestScenarioStepType;
import com.vaadin.uitest.model.scenario.TestScenarios;
import com.vaadin.uitest.parser.Parser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static UiRoute view(String className, String framework, String gherkin) {
        UiRoute view = new UiRoute();
        view.setClassName(className);
        view.setFramework(framework);
        view.setGherkin(gherkin);
        // Scenarios are parsed here too, so the round trip can show they are left out of the file.
        view.setTestScenarios(TestScenarios.parse(gherkin));
        return view;
    }

    @Test
    public void modelFileRoundTrip() throws Exception {
        UiModel model = new UiModel();
        // The Gherkin holds single and double quotes, which must survive writing and reading YAML.
        model.getViews().add(view("com.example.HelloWorldView", "flow", "Scenario: a\n  Given the 'view'\n  Then \"it\" shows"));
        model.getViews().add(view("AboutView", "react", "Scenario: b"));
        model.setLogin(new UiLogin("http://localhost:8080/login", "admin", "secret", "#u", "#p", "#b"));
        File file = folder.newFile("ui-tests.yml");
        FileUtils.writeStringToFile(file, Parser.toJson(model), StandardCharsets.UTF_8);

        UiModel read = Generator.parseJson(file);

        // Only the Gherkin text is stored, not the scenarios parsed from it.
        Assert.assertFalse(FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains("testScenarios"));
        Assert.assertEquals(List.of("com.example.HelloWorldView", "AboutView"),
                read.getViews().stream().map(UiRoute::getClassName).toList());
        Assert.assertEquals(model.getViews().get(0).getGherkin(), read.getViews().get(0).getGherkin());
        Assert.assertEquals("react", read.getViews().get(1).getFramework());
        Assert.assertEquals("#p", read.getLogin().getPasswordSelector());
        // Fails if the list read back cannot be changed.
        read.getViews().add(new UiRoute());
    }

    @Test
    public void gherkinStepsTakeTheirTypeAndSnippet() {
        // The fence, the Feature line and anything before the first Scenario line are skipped, and
        // "Scenario Outline: User clicks" gives the name "User clicks".
        TestScenarios scenarios = TestScenarios.parse("""
                ```gherkin
                Feature: UI Testing MyView
                  Scenario: Initial state of MyView
                    And the user is on the page MyView
                    Then the user should see a button Checked By Executing JS document.querySelector('vaadin-button') != null
                    And the user sees a text field
                  Scenario Outline: User clicks
                    Given the user has entered 'FOO' By Executing JS `document.querySelector('input').value = 'FOO'`
                    When: user clicks on the button Fired By Executing JS document.querySelector('vaadin-button').click();
                    But nothing else
                ```""");

        List<TestScenario> list = scenarios.getScenarios();
        Assert.assertEquals(List.of("Initial state of MyView", "User clicks"), list.stream().map(TestScenario::getName).toList());
        // The first scenario opens with And, which takes STATE because no step came before it; its
        // last And follows Then and so is an ASSERTION.
        Assert.assertEquals(List.of(TestScenarioStepType.STATE, TestScenarioStepType.ASSERTION, TestScenarioStepType.ASSERTION),
                list.get(0).getSteps().stream().map(TestScenarioStep::getType).toList());
        // "When:" matches too, since the colon after a keyword is optional, and the But after it
        // takes ACTION.
        Assert.assertEquals(List.of(TestScenarioStepType.STATE, TestScenarioStepType.ACTION, TestScenarioStepType.ACTION),
                list.get(1).getSteps().stream().map(TestScenarioStep::getType).toList());
        TestScenarioStep check = list.get(0).getSteps().get(1);
        // The lazy text group stops before " Checked By Executing JS", so neither the marker nor
        // the snippet stays in the text.
        Assert.assertEquals("the user should see a button", check.getText());
        Assert.assertEquals("document.querySelector('vaadin-button') != null", check.getJsSnippet());
        // Backticks around a snippet are dropped, while a trailing semicolon, as in the click, is
        // kept.
        Assert.assertEquals("document.querySelector('input').value = 'FOO'", list.get(1).getSteps().get(0).getJsSnippet());
        Assert.assertEquals("document.querySelector('vaadin-button').click();", list.get(1).getSteps().get(1).getJsSnippet());
        // A step without By Executing JS has a null snippet.
        Assert.assertNull(list.get(0).getSteps().get(2).getJsSnippet());

        // A text with no Scenario line gives an empty list rather than an error.
        Assert.assertTrue(TestScenarios.parse("I cannot help with that.").getScenarios().isEmpty());
    }
}
