package com.ixnolin.tools.tostring;

/**
 * Different formats for ToStringBuilder
 */
public enum Format {
    /**
     * JSON and SIMPLE are the only output shapes a builder can be asked for.
     */
    JSON, SIMPLE;
}
