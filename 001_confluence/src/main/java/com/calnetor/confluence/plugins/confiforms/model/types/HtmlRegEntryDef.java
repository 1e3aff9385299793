/*
 * Describes a rich-text field that is edited in a plain four-row textarea and shown read-only as
 * raw HTML inside a span. The read-only markup is filtered through GeneralUtils.xssOWASPSafe
 * unless setApplyOWASPPolicy(false) was called. isHtml returns true, so callers can treat the
 * stored value as markup.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

public class HtmlRegEntryDef extends RegEntryDef {

    /**
     * Defaults to true, so read-only output is filtered unless a caller turns this off.
     */
    private boolean applyOWASPPolicy = true;

    public HtmlRegEntryDef(String name,
                           String title,
                           String description,
                           String placeholder,
                           boolean required,
                           String css,
                           String validation,
                           String validationMessage,
                           boolean strictValidation,
                           Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    protected String asHtml(String value) {
        // The value is escaped before it goes inside the textarea, so any markup in it shows as
        // editable text instead of ending the element.
        return  "<textarea " + getCssAsStyle(css) + " id=\"i_" + name + "\" name=\"" + name + "\" rows=\"4\" " +
                (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " :"") +
                (isRequired() ? " aria-required=\"true\" required " : "") +
                " class=\"textarea large-field " + getCSSClasses(css) + "\">" +
                (value != null && !value.trim().isEmpty() ? GeneralUtils.escapeXml(value, false) : "") +
                "</textarea>";
    }

    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // A null or whitespace-only value renders as an empty string with no span at all.
        return value != null && !value.trim().isEmpty() ? "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + (applyOWASPPolicy ? GeneralUtils.xssOWASPSafe(value) : value) + "</span>" : "";
    }

    @Override
    public String getType() {
        return "html";
    }

    @Override
    public int getHeight() {
        return 200;
    }

    @Override
    public boolean isHtml() {
        return true;
    }

    public void setApplyOWASPPolicy(boolean applyOWASPPolicy) {
        this.applyOWASPPolicy = applyOWASPPolicy;
    }
}
