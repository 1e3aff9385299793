/*
 * Renders a single-line reference text field that can fall back to a configured default value and
 * carries a proxy flag. Read-only display is inherited from the plain text field, and the proxy
 * flag is only stored and exposed here.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class TextObjRefEntryDef extends TextRegEntryDef {
    /**
     * Shown in the input whenever the stored value is blank; null means no default.
     */
    protected String defaultValue;
    /**
     * Package-private, so other types in this package can read it directly.
     */
    boolean useAsProxy;

    public TextObjRefEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // Blank includes null and whitespace. If the default is also blank or null, no value
        // attribute is written.
        if (StringUtils.isBlank(value)) {
            value = defaultValue;
        }
        return "<input " + getCssAsStyle(css) + " type=\"text\" id=\"i_" + name + "\" name=\"" + name + "\" class=\"text medium-field cf_text " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\"" + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "") + (isRequired() ? " aria-required=\"true\" required " : "")
                + (value != null && !value.trim().isEmpty() ? " value=\""+ GeneralUtils.xssSafe(value) +"\"" : "") + "/>";
    }

    @Override
    public String getType() {
        return "objectRef";
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean getUseAsProxy() {
        return useAsProxy;
    }

    public void setUseAsProxy(boolean useAsProxy) {
        this.useAsProxy = useAsProxy;
    }
}
