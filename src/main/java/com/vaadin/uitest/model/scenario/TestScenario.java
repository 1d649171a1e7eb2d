/*
 * Holds a named Gherkin scenario; its step list starts empty and callers fill it through the list
 * that getSteps returns.
 */
package com.vaadin.uitest.model.scenario;

import java.util.ArrayList;
import java.util.List;

/**
 * A Gherkin scenario with its steps in order.
 */
public class TestScenario {
    private final String name;
    private final List<TestScenarioStep> steps = new ArrayList<>();

    public TestScenario(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<TestScenarioStep> getSteps() {
        return steps;
    }

    @Override
    public String toString() {
        return "Scenario: " + name;
    }
}
