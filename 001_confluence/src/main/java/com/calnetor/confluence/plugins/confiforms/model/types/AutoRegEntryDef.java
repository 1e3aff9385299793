/*
 * Renders an auto-numbered record field. A stored number is turned into display text by combining
 * it with an optional prefix of the form "text:start". The text part is either prepended to the
 * number or, if it contains %, used as a format pattern. asHtml, getValueForExport and
 * getOriginalFieldValue all go through asReadOnlyHtml. toNumeric exposes the raw integer.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.IdLabelPair;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class AutoRegEntryDef extends RegEntryDef implements ConvertableToNumeric {

	/**
	 * Prefix config, either plain text, "text:" or "text:startOffset".
	 */
	private String prefix;

	public AutoRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, RegEntryDef.Restrictions restrictions) {
		super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
	}

	@Override
	protected String asHtml(String value) {
		return "<span " + prepareCssAsStyleAndCSSClasses(css) + " id=\"i_sel_" + name + "\">" + asReadOnlyHtml(value, css, false) + "</span>";
	}

	@Override
	public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
		String p = "";
		int start = 0;
		// Example: "REC-:100" splits into ["REC-","100"], giving text "REC-" and start 100.
		// "ID%04d:" splits into one part and ends with ":", giving text "ID%04d" and start 0. "N"
		// or "a:b:c" is used whole as the text.
		if (!StringUtils.isBlank(prefix)) {
			try {
				String[] pAndStart = prefix.trim().split(":");
				if (pAndStart.length > 0 && (pAndStart.length==2 || prefix.endsWith(":"))) {
					p = pAndStart[0];
					if (pAndStart.length > 1) {
						// A non-numeric offset becomes 0 through NumberUtils.toInt.
						start = NumberUtils.toInt(pAndStart[1]);
					}
				}
				else {
					p = prefix;
				}
			} catch (Throwable e) {
				ConfiLogger.logWarn("Processing prefix has failed. Skipped. ", e);
			}
		}
		// Blank values, such as a record not yet saved, show the placeholder "[auto]".
		String result = "[auto]";
		if (StringUtils.isNotBlank(value)) {
			// Record 5 with "REC-:100" gives "REC-105". Record 7 with "ID%04d:" gives "ID0007". A
			// non-numeric value is returned unchanged, and so is any value that makes parsing or
			// formatting throw.
			try {
				if (GeneralUtils.isNumber(value)) {
					int recNumber = Integer.parseInt(value);
					result = p + (start + recNumber);
					if (p.contains("%")) {
						result = String.format(p, (start + recNumber));
					}
				}
				else {
					result = value;
				}
				
			} catch (Throwable e) {
				ConfiLogger.logWarnOnDebug("Converting value using pattern has failed. Skipped. Must be second transformation and the value has been already transformed. Will use what is given: '" + value + "'", e);
				result = value;
			}
		}
		
		return result;
	}

	@Override
	public String getValueForExport(String value) {
		if (value == null)
			return "";
				
		return asReadOnlyHtml(value, null, false);
	}

	@Override
	public String getType() {
		return "auto";
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	
	@Override
	public boolean isAutoField() {
		return true;
	}

	@Override
	public BigDecimal toNumeric(String value, boolean useServerLocale) {
		if (StringUtils.isNotBlank(value)) {
			try {
				// Only whole integers convert. Blank input or any parse failure yields zero.
				return new BigDecimal(Integer.parseInt(value));
			}
			catch (Exception e) {
				return BigDecimal.ZERO;
			}
		}
		else {
			return BigDecimal.ZERO;
		}
	}
	
	@Override
	public Object getOriginalFieldValue(String value) {
		// The id and the label are the same formatted export text.
		return new IdLabelPair(getValueForExport(value), getValueForExport(value));
	}

}
