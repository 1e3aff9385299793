/*
 * Renders a form field as a hidden input that carries a fallback value. When the value passed in
 * is blank, the value stored through setValue is used instead, in the input, in read-only output
 * and in getOriginalFieldValue. The field reports itself as invisible with zero height. Other
 * rendering and validation are inherited from TextRegEntryDef.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class HiddenRegEntryDef extends TextRegEntryDef {

    /**
     * Fallback used wherever the caller's value is blank; it stays null until setValue is called.
     */
    protected String value;

    public HiddenRegEntryDef(String name,
                             String title,
                             String description,
                             String placeholder,
                             boolean required,
                             String css,
                             String validation,
                             String validationMessage,
                             boolean strictValidation,
                             Restrictions restrictions) {
        super(name,
                title,
                description,
                placeholder,
                required,
                css,
                validation,
                validationMessage,
                strictValidation,
                restrictions);
    }

    protected String asHtml(String value) {
        // Example: after setValue("x"), asHtml("  ") emits value="x". If both the argument and the
        // stored value are blank, the value attribute is left out.
        String val = StringUtils.isBlank(value) ? this.value : value;
        return "<input "+ getCssAsStyle(css)+" type=\"hidden\" id=\"i_" + name + "\" name=\"" + name + "\" class=\"text large-field "+getCSSClasses(css)+"\" title=\"" + GeneralUtils.escapeXml(title) + "\"" +
                (val != null && !val.trim().isEmpty() ? " value=\"" + GeneralUtils.escapeXml(val) + "\"" : "") +
                "/>";
    }

    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return super.asReadOnlyHtml(StringUtils.isBlank(value) ? this.value : value, css, withDescriptionAsTooltip);
    }

    @Override
    public String getType() {
        return "hidden";
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * A blank stored value comes back as the fallback, so consumers see the same value the hidden
     * input carried.
     */
    @Override
    public Object getOriginalFieldValue(String value) {
        return StringUtils.isBlank(value) ? this.value : value;
    }

    @Override
    public int getHeight() {
        return 0;
    }
}
