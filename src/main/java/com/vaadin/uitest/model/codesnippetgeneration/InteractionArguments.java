/*
 * Mutable holder for one interaction, a negation flag that defaults to false, and string
 * arguments. Because setArgs takes varargs, calling it with no arguments stores an empty array,
 * not null.
 */
package com.vaadin.uitest.model.codesnippetgeneration;

public class InteractionArguments {
    private Interaction interaction;
    private boolean negative;
    private String[] args;

    public Interaction getInteraction() {
        return interaction;
    }

    public void setInteraction(Interaction interaction) {
        this.interaction = interaction;
    }

    public boolean isNegative() {
        return negative;
    }

    public void setNegative(boolean negative) {
        this.negative = negative;
    }

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String... args) {
        this.args = args;
    }
}
