/*
 * Immutable height and width pair for a form, in which any value above zero counts as set.
 */
package com.calnetor.confluence.plugins.confiforms.util;

public class ConfiFormDimensions {
    private final int formHeight;
    private final int formWidth;

    private ConfiFormDimensions(int formHeight, int formWidth) {
        this.formHeight = formHeight;
        this.formWidth = formWidth;
    }

    public static ConfiFormDimensions create(int formHeight, int formWidth) {
        return new ConfiFormDimensions(formHeight, formWidth);
    }

    public int getFormHeight() {
        return formHeight;
    }

    public int getFormWidth() {
        return formWidth;
    }

    @Override
    public String toString() {
        return "ConfiFormDimensions{" +
                "formHeight=" + formHeight +
                ", formWidth=" + formWidth +
                '}';
    }

    public boolean isSet(){
        // Zero or negative means unset; create(0, 400) is set, with a width but no height.
        return formHeight>0 || formWidth>0;
    }

    public boolean hasWidth() {
        return formWidth>0;
    }

    public boolean hasHeight() {
        return formHeight>0;
    }
}
