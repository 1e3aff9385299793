/*
 * Renders a hidden field's HTML value in read-only view, passing it through the OWASP sanitiser
 * unless that is switched off.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class HiddenHtmlRegEntryDef extends HiddenRegEntryDef {
	/**
	 * True by default; when false, the value is written into the page without sanitising.
	 */
	private boolean applyOWASPPolicy = true;

	public HiddenHtmlRegEntryDef(String name, String title, String description,
			String placeholder, boolean required, String css,
			String validation, String validationMessage,
			boolean strictValidation, Restrictions restrictions) {
		super(name, title, description, placeholder, required, css, validation,
				validationMessage, strictValidation, restrictions);
	}

	@Override
	public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
		// A blank argument falls back to the field's own value; if that is also blank, nothing is
		// rendered.
		String val = StringUtils.isBlank(value) ? this.value : value;
		if (val == null || val.trim().length() == 0) {
			return "";
		}
		return "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" 
				+ (applyOWASPPolicy ? GeneralUtils.xssOWASPSafe(val) : val) + "</span>";
	}

	@Override
	public String getType() {
		return "hiddenhtml";
	}
	
	@Override
	public boolean isHtml() {
		return true;
	}
	
	public void setApplyOWASPPolicy(boolean applyOWASPPolicy) {
		this.applyOWASPPolicy = applyOWASPPolicy;
	}
}
