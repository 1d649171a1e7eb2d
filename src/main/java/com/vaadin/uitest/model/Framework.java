package com.vaadin.uitest.model;

/**
 * The kind of a view: a Flow Java class, or a Hilla view written in Lit (.ts) or React (.tsx).
 */
public enum Framework {
    FLOW("flow", "Flow", TestFramework.PLAYWRIGHT_JAVA),
    LIT("lit", "Lit", TestFramework.PLAYWRIGHT_NODE),
    REACT("react", "React", TestFramework.PLAYWRIGHT_NODE);

    private final String value;
    private final String label;
    private final TestFramework defaultTestFramework;

    Framework(String value, String label, TestFramework defaultTestFramework) {
        this.value = value;
        this.label = label;
        this.defaultTestFramework = defaultTestFramework;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public TestFramework getDefaultTestFramework() {
        return defaultTestFramework;
    }

    /**
     * Returns null when no framework has the value.
     */
    public static Framework getByValue(String value) {
        for (Framework framework : values()) {
            if (framework.value.equals(value)) {
                return framework;
            }
        }
        return null;
    }

    /**
     * Returns null when no framework has the label.
     */
    public static Framework getByLabel(String label) {
        for (Framework framework : values()) {
            if (framework.label.equals(label)) {
                return framework;
            }
        }
        return null;
    }
}
