/*
 * Defines a numeric field rendered as a hidden input. It reports itself as invisible with zero
 * height, under the type key "numberhidden".
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

public class NumericHiddenRegEntryDef extends NumericRegEntryDef {


    public NumericHiddenRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation,
                validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // The value attribute is left out when the value is null or only whitespace; title and
        // value are XML-escaped.
        return "<input " + getCssAsStyle(css) + " type=\"hidden\" id=\"i_" + name + "\" name=\"" + name + "\" class=\"text large-field " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\"" + ((value != null && value.trim().length() != 0)? " value=\"" + GeneralUtils.escapeXml(value) + "\"":"") + "/>";
    }

    @Override
    public String getType() {
        return "numberhidden";
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getHeight() {
        return 0;
    }

}
