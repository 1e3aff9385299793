/*
 * Renders a text input that the user can see but not edit, and reports itself as visible even
 * though it derives from the hidden field type.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class ReadOnlyRegEntryDef extends HiddenRegEntryDef {

    public ReadOnlyRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // A blank submitted value falls back to the value held by the definition, so a configured
        // default still shows.
        String val = StringUtils.isBlank(value) ? this.value : value;
        return "<input readonly=\"readonly\" " + getCssAsStyle(css)+ " type=\"text\" id=\"i_" + name + "\" name=\"" + name + "\" class=\"cf_readonly text large-field " + getCSSClasses(css) +"\" title=\"" + GeneralUtils.escapeXml(title) + "\"" +
                (val != null && !val.trim().isEmpty() ? " value=\"" + GeneralUtils.escapeXml(val, false) +"\"" : "") +
                "/>";
    }


    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public String getType() {
        return "read_only";
    }
}
