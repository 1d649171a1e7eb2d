/*
 * Lists ways to locate an element, from role, text and label to id, CSS and XPath.
 */
package com.vaadin.uitest.model.codesnippetgeneration;

public enum Locator implements Interaction{

    GET_BY_ROLE,
    GET_BY_TEXT,
    GET_BY_LABEL,
    GET_BY_PLACEHOLDER,
    GET_BY_ALT_TEXT,
    GET_BY_TITLE,
    GET_BY_TEST_ID,
    GET_BY_ID,
    GET_BY_CSS_LOCATOR,
    GET_BY_XPATH_LOCATOR
}
