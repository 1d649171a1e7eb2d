/*
 * Defines the three kinds of step in a test scenario: state, action and assertion.
 */
package com.vaadin.uitest.model.scenario;

public enum TestScenarioStepType {
   STATE, ACTION, ASSERTION;
}
