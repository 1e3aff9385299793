/*
 * Renders a metadata value as read-only HTML in both edit and view modes. The text is split on
 * newlines, each line is XML-escaped, and the lines are joined with <br/> inside one span; blank
 * values render nothing.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

/**
 * Read-only metadata field, line breaks are rendered as HTML breaks
 */
public class MetaDataRegEntryDef extends RegEntryDef {

    public MetaDataRegEntryDef(final String name, final String title, final String description, final String placeholder, final boolean required, final String css, final String validation, final String validationMessage, final boolean strictValidation, final RegEntryDef.Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    protected String asHtml(String value) {
        // Edit mode reuses the read-only rendering with the field's own css, so the value is shown
        // but cannot be edited.
        return asReadOnlyHtml(value, css, false);
    }

    public String asReadOnlyHtml(String value, final String css, final boolean withDescriptionAsTooltip) {
        return value != null && value.trim().length() != 0 ? "<span "+getCssAsStyleAndClasses(css)+">"+escapeWithLineBreaks(value)+"</span>" : "";
    }

    private static String escapeWithLineBreaks(String value) {
        // The -1 limit keeps trailing empty strings, so "a\n\n" splits into three parts and
        // renders "a<br/><br/>"; carriage returns stay inside the lines.
        String[] lines = value.split("\n", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append("<br/>");
            }
            sb.append(GeneralUtils.escapeXml(lines[i]));
        }
        return sb.toString();
    }

    /**
     * Returns type of field.
     * @return type of field
     */
    public String getType() {
        return "meta";
    }
}
