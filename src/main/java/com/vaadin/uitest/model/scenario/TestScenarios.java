package com.vaadin.uitest.model.scenario;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The scenarios of a Gherkin text.
 */
public class TestScenarios {

    /**
     * A step line: its keyword, its text and the optional JS snippet after "By Executing JS"
     * (which may be preceded by "Checked" or "Fired"), bare or in backticks.
     */
    private static final Pattern STEP = Pattern.compile(
            "(Given|When|Then|And|But):?\\s+(.*?)(?:\\s+(?:(?:Checked|Fired)\\s+)?By Executing JS\\s*`?(.*?)`?)?\\s*");

    private final List<TestScenario> scenarios = new ArrayList<>();

    public List<TestScenario> getScenarios() {
        return scenarios;
    }

    /**
     * Given gives a STATE step, When an ACTION and Then an ASSERTION; And and But take the type of
     * the step before them (STATE at the start of a scenario). Lines outside a scenario are
     * skipped, so a text that is not Gherkin gives no scenarios.
     */
    public static TestScenarios parse(String gherkin) {
        TestScenarios testScenarios = new TestScenarios();
        TestScenario scenario = null;
        TestScenarioStepType type = null;
        for (String line : gherkin.split("\\R")) {
            line = line.trim();
            Matcher step = STEP.matcher(line);
            if (line.startsWith("Scenario")) {
                scenario = new TestScenario(line.replaceFirst("^Scenario[^:]*:\\s*", ""));
                testScenarios.scenarios.add(scenario);
                type = null;
            } else if (scenario != null && step.matches()) {
                type = switch (step.group(1)) {
                    case "Given" -> TestScenarioStepType.STATE;
                    case "When" -> TestScenarioStepType.ACTION;
                    case "Then" -> TestScenarioStepType.ASSERTION;
                    default -> type == null ? TestScenarioStepType.STATE : type;
                };
                scenario.getSteps().add(new TestScenarioStep(type, step.group(2), step.group(3)));
            }
        }
        return testScenarios;
    }
}
