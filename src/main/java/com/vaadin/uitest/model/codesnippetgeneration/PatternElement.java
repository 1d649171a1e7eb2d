/*
 * Immutable record pairing an element string with a varargs array of element properties.
 */
package com.vaadin.uitest.model.codesnippetgeneration;

public record PatternElement(String element, ElementProperty... elementProperties) {


}
