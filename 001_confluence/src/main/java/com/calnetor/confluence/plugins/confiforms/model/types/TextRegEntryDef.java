/*
 * Provides the basic single-line text field. It offers an escaped text input for editing, a span
 * for read-only display, and static factories that build an unrestricted optional field from just
 * a name and label.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

public class TextRegEntryDef extends RegEntryDef {
    /**
     * Public and true by default. When set to false, asReadOnlyHtml inserts the value as raw HTML,
     * while asHtml escapes it regardless.
     */
    public boolean escapeValue = true;

    public TextRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    TextRegEntryDef() {
        super();
    }

    @Override
    protected String asHtml(String value) {
        return "<input " + getCssAsStyle(css) + " type=\"text\" id=\"i_" + name + "\" name=\"" + name + "\" class=\"text large-field cf_text " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\"" + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "") + (isRequired() ? " aria-required=\"true\" required " : "")
                + (value != null && !value.trim().isEmpty() ? " value=\"" + GeneralUtils.escapeXml(value, false) + "\"" : "") + "/>";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // Null, empty or whitespace-only values produce an empty string rather than an empty span.
        return value == null || value.trim().isEmpty() ? "" :
                "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + (escapeValue ? GeneralUtils.escapeXml(value, false) : value) + "</span>";
    }

    @Override
    public String getType() {
        return "text";
    }

    /**
     * Builds a field with blank description and placeholder, not required, null css and
     * validation, and no restrictions. For example, create("age") uses age as both name and label.
     */
    public static TextRegEntryDef create(String name, String label) {
        return new TextRegEntryDef(name, label, "", "", false, null, null, null, false, Restrictions.NO_RESTRICTIONS);
    }

    public static TextRegEntryDef create(String name) {
        return create(name, name);
    }

    /**
     * Returns this so the call can be chained right after create.
     */
    public RegEntryDef setUserServiceContext(UserServiceContext userServiceContext) {
        this.userServiceContext = userServiceContext;
        return this;
    }
}
