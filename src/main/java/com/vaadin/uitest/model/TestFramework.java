package com.vaadin.uitest.model;

/**
 * The kind of test written for a view.
 */
public enum TestFramework {
    PLAYWRIGHT_JAVA("PlayWrightJava"),
    PLAYWRIGHT_NODE("PlayWrightNode"),
    TEST_BENCH("TestBench");

    private final String value;

    TestFramework(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Ignores case. Any other value, such as the plain "PlayWright" default of the generate goal,
     * gives null, so that each view gets the default test framework of its own framework.
     */
    public static TestFramework getByValue(String value) {
        for (TestFramework testFramework : values()) {
            if (testFramework.value.equalsIgnoreCase(value)) {
                return testFramework;
            }
        }
        return null;
    }
}
