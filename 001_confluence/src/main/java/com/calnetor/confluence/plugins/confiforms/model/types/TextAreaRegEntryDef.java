/*
 * Renders a multi-line text field as an editable four-row textarea and as a read-only span.
 * Carriage returns in the value and <br/> tags are swapped in opposite directions between the two
 * views.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class TextAreaRegEntryDef extends RegEntryDef {
    public TextAreaRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        return "<textarea " + getCssAsStyle(css) + " data-type=\"textarea\" id=\"i_" + name + "\" name=\"" + name + "\" rows=\"4\"" + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "") + (isRequired() ? " aria-required=\"true\" required " : "") + " class=\"textarea large-field cf_textarea " + getCSSClasses(css) + "\">"
                + (value != null && !value.trim().isEmpty() ? GeneralUtils.escapeXml(StringUtils.replace(value, "<br/>", "\r"), false) :
                "")
                + "</textarea>";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return value == null || value.trim().isEmpty() ? "" :
                "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">"
                + GeneralUtils.escapeXml(value, false)
                .replaceAll("\\r", "<br/>")
                + "</span>";
    }

    @Override
    public String getType() {
        return "textarea";
    }

    @Override
    public int getHeight() {
        // Fixed height reported for this field type, whatever the content.
        return 160;
    }

}
