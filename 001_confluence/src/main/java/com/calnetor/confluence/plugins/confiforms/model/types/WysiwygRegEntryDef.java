/*
 * Defines a rich-text form field that renders as a textarea flagged for a WYSIWYG editor and turns
 * stored HTML into read-only markup. Stored values go through prepareStoredValue, which normalises
 * line breaks, headers, paths and styles, then applies one of two OWASP sanitising policies chosen
 * by the setter flags. getOriginalFieldValue and asReadOnlyHtml both route through it, while the
 * edit view XML-escapes the value instead.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.calnetor.confluence.plugins.confiforms.util.ContentUtils;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class WysiwygRegEntryDef extends RegEntryDef
{
    /**
     * When true, stored values pass through GeneralUtils.xssOWASPSafe, unless
     * applyOWASPPolicyNoStyling is also true, which takes precedence.
     */
    private boolean applyOWASPPolicy = false;
    private boolean applyOWASPPolicyNoStyling = false;
    private boolean useLegacyEditor = false;

    public WysiwygRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions)
    {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value)
    {
        // Uses the field-level css. A null or whitespace-only value gives an empty textarea, and
        // other values are XML-escaped so any markup stays text inside it. The id is "i_" plus the
        // field name.
        return "<textarea " +
                "data-type=\"wysiwyg-editor\" " +
                "data-editor-mode=\"" + (useLegacyEditor ? "legacy" : "modern") + "\" " +
                getCssAsStyle(css) +
                (isPlaceholderSet() ? (" placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" ") : "") +
                (isRequired() ? " aria-required=\"true\" required " : "") +
                " id=\"i_" + name + "\" " +
                "name=\"" + name + "\" " +
                "rows=\"12\" " +
                "class=\"textarea cf_wysiwyg " + getCSSClasses(css) + "\">" +
                (value != null && !value.trim().isEmpty() ? GeneralUtils.escapeXml(value, false) : "")
                + "</textarea>";
    }

    @Override
    public Object getOriginalFieldValue(String value)
    {
        // Blank values, null included, reach the parent unchanged rather than as the empty string
        // prepareStoredValue would return.
        return super.getOriginalFieldValue(StringUtils.isBlank(value) ? value : prepareStoredValue(value));
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // Styles with the css parameter, not the field. A null or whitespace-only value yields an
        // empty string with no span.
        return value != null && !value.trim().isEmpty() ?
                ("<span " + getCssAsStyleAndClasses(css) +
                getTooltip(withDescriptionAsTooltip) +
                " id=\"i_sel_" + name + "\">" + prepareStoredValue(value) + "</span>") : "";
    }

    private String prepareStoredValue(String value)
    {
        if (StringUtils.isBlank(value))
            return "";

        // <br> becomes <br/> before the header and path fixes, and sanitising runs last on the
        // fixed-up HTML. With neither flag set, the value returns after the fix-ups only.
        value = ContentUtils.fixHeaders(StringUtils.replace(value, "<br>", "<br/>"));
        value = ContentUtils.fixPathsAndStyles(value, true);
        if (applyOWASPPolicyNoStyling)
            return GeneralUtils.xssOWASPSafeNoStyling(value);
        else
            return applyOWASPPolicy ? GeneralUtils.xssOWASPSafe(value) : value;
    }

    public void setApplyOWASPPolicyNoStyling(boolean applyOWASPPolicyNoStyling) {
        this.applyOWASPPolicyNoStyling = applyOWASPPolicyNoStyling;
    }

    @Override
    public String getType() {
        return "wysiwyg";
    }

    @Override
    public int getHeight() {
        return 400;
    }

    @Override
    public boolean isHtml()
    {
        return true;
    }

    @HtmlSafe
    @Override
    public String toHtml(String value) {
        return "<div id=\"i_holdingrow_" + name + "\" style=\"display:inline-block;\">" + asHtml(value) +"</div>";
    }

    @Override
    public boolean requiresInitialization()
    {
        return true;
    }

    public void setApplyOWASPPolicy(boolean applyOWASPPolicy)
    {
        this.applyOWASPPolicy = applyOWASPPolicy;
    }

    public boolean isApplyOWASPPolicy()
    {
        return applyOWASPPolicy;
    }

    public void setUseLegacyEditor(boolean useLegacyEditor)
    {
        this.useLegacyEditor = useLegacyEditor;
    }
}
