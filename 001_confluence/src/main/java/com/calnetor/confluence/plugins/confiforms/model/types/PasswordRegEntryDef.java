/*
 * Renders a masked password field. asHtml writes a type="password" input and echoes the stored
 * value, escaped, back into it when the value is non-blank. asReadOnlyHtml never shows the value:
 * it writes a fixed asterisk mask, or nothing when the value is blank.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

/**
 * Class for a password field
 *
 */
public class PasswordRegEntryDef extends TextRegEntryDef {

	public PasswordRegEntryDef(String name, String title, String description, String placeholder, boolean required,
			String css, String validation, String validationMessage, boolean strictValidation,
			Restrictions restrictions) {
		super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation,
				restrictions);
	}

	protected String asHtml(String value) {

		return "<input " + getCssAsStyle(css) + " type=\"password\" id=\"i_" + name + "\" name=\"" + name
				+ "\" class=\"text large-field " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\""
				+ (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "")
				+ (isRequired() ? " aria-required=\"true\" required " : "")
				+ (value != null && value.trim().length() != 0 ? " value=\"" + GeneralUtils.xssSafe(value) + "\"" : "")
				+ "/>";
	}

	public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {

		// The mask is always ten asterisks, so read-only output reveals neither the value nor its
		// length.
		return value == null || value.trim().length() == 0 ? ""
				: "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name
						+ "\">**********</span>";
	}

	public String getType() {
		return "password";
	}

}
