/*
 * Renders a hidden, automatically filled field whose value becomes an HTML anchor.
 * getOriginalFieldValue builds the anchor from the raw value, using LinkRegEntryDef to split it
 * into link and label, sanitizing the URL and escaping the label. asReadOnlyHtml, asHtml and
 * getValueForExport all produce their output through that builder, except that a value already
 * holding anchor markup is only filtered.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class AutoLinkRegEntryDef extends RegEntryDef {
	
	private String pattern;
	private boolean shouldOnUpdate;
	private Boolean opensInNewTab;

	public AutoLinkRegEntryDef(String name, String title, String description,
			String placeholder, boolean required, String css, String validation, 
			String validationMessage, boolean strictValidation, Restrictions restrictions) {
		super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
	}
	
	public String getPattern() {
		return pattern;
	}
	
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
		// A value that already starts with "<a href=" is treated as finished markup and only
		// passed through the OWASP filter, so it is not wrapped in a second anchor.
		return StringUtils.isNotBlank(value) && value.startsWith("<a href=") ? GeneralUtils.xssOWASPSafe(value) : getOriginalFieldValue(value).toString();
	}

	@Override
	protected String asHtml(String value) {
		return asReadOnlyHtml(value, css, false);
	}

	@Override
	public Object getOriginalFieldValue(String value) {
		// Blank input gives "" rather than an empty anchor. When opensInNewTab is true, a
		// target="_blank" attribute is added to the tag.
		return StringUtils.isBlank(value) ? "" :
			"<a href=\"" + GeneralUtils.sanitizeUrl(LinkRegEntryDef.tryToGetLink(value)) + "\"" + (opensInNewTab ? "target=\"_blank\"" : "") + ">" + GeneralUtils.escapeXml(LinkRegEntryDef.tryToGetLabel(value)) + "</a>";
	}

	@Override
	public boolean isEmptyValue(String value) {
		// Values ending in "></a>", such as <a href="x"></a>, are anchors with no label and count
		// as empty.
		return StringUtils.isBlank(value) || value.trim().endsWith("></a>");
	}

	@Override
	public String getValueForExport(String value) {
		if (value == null)
			return "";
		
		return getOriginalFieldValue(value).toString();
	}
	
	public void setShouldOnUpdate(boolean shouldOnUpdate) {
		this.shouldOnUpdate = shouldOnUpdate;
	}

	@Override
	public String getType() {
		return "autolink";
	}

	@Override
	public boolean isAutoField() {
		return true;
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public boolean isHtml() {
		return true;
	}

	/**
	 * This setter is package-private, so only code in this package can set the new-tab behaviour.
	 */
	void setOpensInNewTab(Boolean opensInNewTab) {
		this.opensInNewTab = opensInNewTab;
	}

}
