/*
 * Single-method contract that prepares a named field's value against an existing RegEntry.
 */
package com.calnetor.confluence.plugins.confiforms.model;

public interface FieldValueMerger {

    void prepareValue(final RegEntry existing, final String fieldName, final String value);
}
