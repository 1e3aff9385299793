/*
 * Renders and validates a numeric text field. asHtml writes an input whose value is reformatted
 * with the decimal pattern from formatSettingsManager. toNumeric parses text through
 * GeneralUtils.createBigDecimal and maps blank or "[empty]" to zero. Text that cannot be parsed
 * comes back as the Long.MIN_VALUE sentinel, which isLegalValue then rejects.
 * formatSettingsManager is expected to be set before a value is rendered; without it the
 * formatting step fails and the escaped raw value is shown.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.commons.lang.StringUtils;

/**
 * Class for a plain numeric text field
 *
 */
public class NumericRegEntryDef extends TextRegEntryDef implements ConvertableToNumeric {

	protected FormatSettingsManager formatSettingsManager;
	protected LocaleManager localeManager;

	/**
	 * Picks the input type written by asHtml: true gives type="number", false keeps a plain text
	 * input.
	 */
	private boolean renderAsNumericInputField = false;

	public NumericRegEntryDef(String name, String title, String description, String placeholder, boolean required,
			String css, String validation, String validationMessage, boolean strictValidation,
			Restrictions restrictions) {
		super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation,
				restrictions);
	}

	NumericRegEntryDef() {
	}

	public void setRenderAsNumericInputField(boolean renderAsNumericInputField) {
		this.renderAsNumericInputField = renderAsNumericInputField;
	}

	protected String asHtml(String value) {

		// The value attribute appears only for non-blank values and is passed through
		// formatToPattern, so the user sees the configured number format rather than the stored
		// text.
		return "<input " + getCssAsStyle(css) + " type=\""+(renderAsNumericInputField?"number":"text")+"\" id=\"i_" + name + "\" name=\"" + name
				+ "\" class=\"text medium-field cf_text cf-numeric-field " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title)
				+ "\"" + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "")
				+ (isRequired() ? " aria-required=\"true\" required " : "")
				+ (value != null && !value.trim().isEmpty() ? " value=\"" + formatToPattern(value) + "\"" : "") + "/>";
	}

	public  boolean isLegalValue(String value) {
		try {
			// Blank and "[empty]" count as zero here, so an empty field is legal; required-ness is
			// enforced elsewhere by the required attribute.
			BigDecimal val = isEmptyVal(value) ? BigDecimal.ZERO : toNumeric(value, false);
			// Long.MIN_VALUE is the sentinel toNumeric returns when parsing fails, so "12.5" is
			// legal while unparseable text is not; a value equal to that exact number is also
			// rejected.
			return !val.equals(new BigDecimal(Long.MIN_VALUE));
		} catch (Exception e) {
			return false;
		}
	}

	boolean isEmptyVal(String value) {
		// "[empty]" is treated the same as a blank string by every parse and validation path in
		// this class.
		return StringUtils.isBlank(value) || "[empty]".equals(value);
	}

	private String formatToPattern(String value) {
		try {
			// The value goes through double before formatting; for example, the pattern
			// "#,##0.###" turns "1234.5" into "1,234.5".
			NumberFormat format = new DecimalFormat(formatSettingsManager.getDecimalNumberFormat());
			return format.format(new BigDecimal(value).doubleValue());
		} catch (Exception e) {
			// Reached when the value is not a plain decimal or no format is available, so
			// rendering still works with the raw text, escaped.
			return GeneralUtils.xssSafe(value);
		}
	}

	@SuppressWarnings("unchecked")
	public BigDecimal toNumeric(String value, boolean useServerLocale) {
		if (isEmptyVal(value)) {
			return BigDecimal.ZERO;
		}
		
		try {
			if (value != null) {
					return GeneralUtils.createBigDecimal(value);
			}
		} catch (Throwable e) {
			try {
				return isEmptyVal(value) ? BigDecimal.ZERO : GeneralUtils.createBigDecimal(value);
			} catch (Exception e1) {
				// Same sentinel that isLegalValue checks for; callers must treat this number as
				// "not a number", not as a real value.
				return new BigDecimal(Long.MIN_VALUE);
			}
		}

		return BigDecimal.ZERO;
	}

	public String getType() {
		return "number";
	}

	public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
		this.formatSettingsManager = formatSettingsManager;
	}

	

	public FormatSettingsManager getFormatSettingsManager() {
		return formatSettingsManager;
	}

	public void setLocaleManager(LocaleManager localeManager) {
		this.localeManager = localeManager;
	}

	@Override
	public boolean isConvertibleToNumeric() {
		return true;
	}

}
