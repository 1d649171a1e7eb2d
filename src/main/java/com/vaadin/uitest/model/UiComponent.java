/*
 * Holds one node of a UI tree built from parsed Java source: a component's class, tag, variable,
 * creating method and string properties, plus its child components, its event listeners and a link
 * back to its parent. The parser fills children and listeners by appending to the live lists that
 * the getters return. The parent and the AST unit are left out of JSON, so serializing a tree does
 * not run from a child back up to its parent.
 */
package com.vaadin.uitest.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;

public class UiComponent {

    private String className; // com.vaadin.flow.component.html.H1
    private String tagName; //  h1|div|..
    private String varName; // text1|dialog1|..
    private String method; // name of the invoked method that creates the component
    private String component; // text|modal-dialog|..

    public static class UiListener {

        String eventMethod;

        String eventName;

        public UiListener() {
        }

        public UiListener(String eventMethod) {
            setEventMethod(eventMethod);
        }

        public String getEventMethod() {
            return eventMethod;
        }

        public void setEventMethod(String eventMethod) {
            this.eventMethod = eventMethod;
            // Derives the event name from the listener method. For addValueChangeListener, the
            // first step keeps ValueChange, a hyphen goes between each lower-upper letter pair to
            // give Value-Change, and lowercasing gives value-change; addClickListener gives click.
            this.eventName = eventMethod.replaceFirst("add(.+)Listener", "$1").replaceAll("([a-z])([A-Z])", "$1-$2").toLowerCase() ;
        }

        public String getEventName() {
            return eventName;
        }

        /**
         * Overrides the derived name; a later setEventMethod call replaces it again.
         */
        public void setEventName(String eventName) {
            this.eventName = eventName;
        }
    }

    /**
     * Null until marked; the parser here only ever passes true, so null means the component was
     * not identified as a field.
     */
    private Boolean isField = null;

    private List<UiComponent> children = new LinkedList<>();

    private List<UiListener> listeners = new LinkedList<>();

    private HashMap<String,String> properties = new HashMap<>();

    /**
     * Excluded from JSON because children are already serialized under their parent, so following
     * this back link would loop.
     */
    @JsonIgnore
    private UiComponent parent;

    @JsonIgnore
    private CompilationUnit compilationUnit;

    public UiComponent() {

    }


    public UiComponent(CompilationUnit unit, String className, String tagName, UiComponent parent) {
        this.className = className;
        // Strips one pair of surrounding quotes, so the annotation text "h1" becomes h1; a value
        // without quotes is kept unchanged.
        tagName = tagName != null ? tagName.replaceFirst("\"(.*)\"", "$1") : null;
        this.tagName = tagName;
        this.parent = parent;
        this.compilationUnit = unit;
    }

    public String getClassName() {
        return className;
    }

    public String getTagName() {
        return tagName;
    }

    public UiComponent getParent() {
        return parent;
    }

    public void setParent(UiComponent parent) {
        this.parent = parent;
    }

    public List<UiComponent> getChildren() {
        return children;
    }

    public CompilationUnit getCompilationUnit() {
        return compilationUnit;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setChildren(List<UiComponent> children) {
        this.children = children;
    }

    public void setProperties(HashMap<String, String> properties) {
        this.properties = properties;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public List<UiListener> getListeners() {
        return listeners;
    }


    public String getVarName() {
        return varName;
    }

    public void setVarName(String varName) {
        this.varName = varName;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public Boolean isField() {
        return isField;
    }

    public void setField(Boolean field) {
        isField = field;
    }

    @JsonIgnore
    public String getSimpleName() {
        // The greedy pattern drops everything up to the last dot, so
        // com.vaadin.flow.component.html.H1 gives H1.
        return getClassName().replaceFirst("^.*\\.","");
    }


    @Override
    public String toString() {
        // Joins only the parts that are set: varName title, class
        // com.vaadin.flow.component.html.H1 and tag h1 give "title H1 <h1>". The method and
        // component parts follow with no separating space.
        return  (varName != null ? varName + " " : "") +
                (className != null ? className.replaceFirst(".*\\.", "") : "") +
                (tagName != null ? " <"+tagName+">" : "") +
                (method != null ? method+"()" : "")+
                (component != null ? "["+component+"]" : "");
    }


}
