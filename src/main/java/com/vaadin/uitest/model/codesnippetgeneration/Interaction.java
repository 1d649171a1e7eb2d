/*
 * Marker interface with no members, implemented by the Locator enum.
 */
package com.vaadin.uitest.model.codesnippetgeneration;

public interface Interaction {}
