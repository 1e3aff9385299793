/*
 * Shared string constants: value markers, error messages, null text and punctuation, all
 * implicitly public static final as interface fields.
 */
package com.ixnolin.tools.util;

public interface ToStringConstant {
    String ENCRYPTED = "*ENCRYPTED";
    String SEMI_ENCRYPTED = "*SEMI_ENCRYPTED:";
    String ENCODED = "*ENCODED:";
    String ERROR_TEXT = "error has been occurred for this field.";
    String ERROR_JSON = "error creating json. ";
    String NULL_TEXT = "null";
    /**
     * Holds two space characters, not one.
     */
    String SPACE = "  ";
    String COMMA = ",";
    String ENTER = "\n";
    String EQUAL = "=";
    String L_BRACKET = "[";
    String R_BRACKET = "]";
}
