/*
 * Renders a single boolean checkbox stored as "true" or "false". The display labels come from
 * getValues entries keyed "true" and "false", or default to "yes"/"no". getParameterValue
 * normalizes submitted form values into those two strings. Any value that does not parse as true
 * counts as empty.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.IdLabelPair;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CheckboxRegEntryDef extends RegEntryDef {

    public CheckboxRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }


    @Override
    protected String asHtml(String value) {
        // Boolean.parseBoolean is case-insensitive, so "TRUE" checks the box. Null and any other
        // text leave it unchecked.
        return "<input " +
            getCssAsStyle(css) +
            " class=\"radio cf_single_chck " + getCSSClasses(css) + "\" " +
            (Boolean.parseBoolean(value)?" checked = \"checked\" ":"") +
            " type=\"checkbox\" name=\"" + name + "\" " +
            "id=\"i_" + name + "\"/>";
    }


    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return "<span " + getCssAsStyleAndClasses(css)+ getTooltip(withDescriptionAsTooltip) +">" + (Boolean.parseBoolean(value)?getCheckBoxLabel(true):getCheckBoxLabel(false)) + "</span>";
    }


    private String getCheckBoxLabel(boolean forChecked) {
    	Map<String, String> values = getValues();
		// A configured label under key "true" or "false" overrides the "yes"/"no" defaults.
		if (values != null && values.containsKey(String.valueOf(forChecked).toLowerCase())) {
			return values.get(String.valueOf(forChecked).toLowerCase());
		}
		
		return forChecked ? "yes" : "no";
	}


	@Override
    public Object getOriginalFieldValue(String value) {
        // The id is normalized. For example, "TRUE" becomes "true", and null or "on" becomes
        // "false".
        return new IdLabelPair(Boolean.valueOf(value).toString(), getCheckBoxLabel(Boolean.parseBoolean(value) ));
    }


    @Override
    public String getType() {
        return "checkbox";
    }

    @Override
    public String getParameterValue(String key, Map parameters) {
        String parameterValue = super.getParameterValue(key, parameters);
        // Missing or empty input gives "false". The HTML default value "on" of a checked checkbox
        // without a value attribute gives "true". Any other text gives "true" only when it reads
        // as true, ignoring case.
        return StringUtils.isEmpty(parameterValue) ? Boolean.FALSE.toString() : ("on".equals(parameterValue) ? Boolean.TRUE.toString() : Boolean.valueOf(parameterValue).toString());

    }


    @Override
    public int getHeight() {
        // A fixed height of 65 is reported whatever the configured values.
        return 65;
    }

    @Override
    public boolean isEmptyValue(String value) {
        // An unchecked box, or any value other than a case-insensitive "true", is empty.
        return Boolean.parseBoolean(value)==false;
    }

}
