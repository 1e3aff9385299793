/*
 * Exposes a set of string values and a test for membership.
 */
package com.calnetor.confluence.plugins.confiforms.model;

public interface ValuesList {
    String[] getValues();
    boolean hasValue(String value);
}
