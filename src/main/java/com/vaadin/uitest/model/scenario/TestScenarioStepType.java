package com.vaadin.uitest.scenario;

/**
 * Kinds of scenario step; reordering constants changes their ordinal values.
 */
public enum TestScenarioStepType {
   STATE, ACTION, ASSERTION;
}
