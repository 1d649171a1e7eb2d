/*
 * Mutable holder that pairs a Flow component element with a map from element properties to
 * identifying string values. Both fields stay null until their setters run, and the map is stored
 * as given.
 */
package com.vaadin.uitest.model.codesnippetgeneration;

import com.vaadin.uitest.model.flow.FlowComponentElement;

import java.util.Map;

public class GherkinElement {

    private FlowComponentElement flowComponentElement;
    private Map<ElementProperty, String> identifiers;

    public FlowComponentElement getFlowComponentElement() {
        return flowComponentElement;
    }

    public void setFlowComponentElement(FlowComponentElement flowComponentElement) {
        this.flowComponentElement = flowComponentElement;
    }

    public Map<ElementProperty, String> getIdentifiers() {
        return identifiers;
    }

    public void setIdentifiers(Map<ElementProperty, String> identifiers) {
        this.identifiers = identifiers;
    }
}
