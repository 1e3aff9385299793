package com.ixnolin.tools.mask.starter.replace;

/**
 * Masks sensitive values; the application using the starter hands in the bean that decides how.
 */
public interface JsonReplaceHelperDecider {

    /**
     * Takes the whole JSON text; the other form masks one field given its name.
     */
    String replace(String json);

    String replace(String fieldName, String fieldValue);
}
