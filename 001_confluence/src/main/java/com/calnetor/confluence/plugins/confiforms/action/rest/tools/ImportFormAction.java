/*
 * Request parameters for importing rows into a form, each exposed through a getter for the view.
 * The shown code only stores them.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.tools;

import com.atlassian.xwork.ParameterSafe;

@SuppressWarnings("serial")
public class ImportFormAction extends CommonToolsFormAction {
    /**
     * Encoding used when none is bound.
     */
    public static final String DEFAULT_ENCODING = "UTF-8"; 
    /**
     * Defaults are a comma delimiter, a double-quote quote character and no skipped rows.
     */
    private String delimiter = ",";
    private String quoteChar = "\"";
    private String encoding=DEFAULT_ENCODING;
    /**
     * The mapping fields and additional context stay null unless bound from the request.
     */
    private String mappingFields;
    private String additionalContext;
    /**
     * Primitive int, so an unbound value stays 0.
     */
    private int skipRows = 0;

    public String getDelimiter() {
        return delimiter;
    }

    public String getQuoteChar() {
        return quoteChar;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getMappingFields() {
        return mappingFields;
    }

    @ParameterSafe
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    @ParameterSafe
    public void setQuoteChar(String quoteChar) {
        this.quoteChar = quoteChar;
    }

    @ParameterSafe
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @ParameterSafe
    public void setMappingFields(String mappingFields) {
        this.mappingFields = mappingFields;
    }

    public String getAdditionalContext() {
        return additionalContext;
    }

    @ParameterSafe
    public void setAdditionalContext(String additionalContext) {
        this.additionalContext = additionalContext;
    }

    public int getSkipRows() {
        return skipRows;
    }

    @ParameterSafe
    public void setSkipRows(int skipRows) {
        this.skipRows = skipRows;
    }

}
