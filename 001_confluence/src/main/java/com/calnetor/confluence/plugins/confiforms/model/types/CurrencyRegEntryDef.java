/*
 * Renders a currency field. Editing shows the raw stored number in a text input. Reading shows it
 * formatted by formatToPattern, which applies the optional decimal pattern or the locale's
 * currency format and then the optional prefix. Both settings are read at render time, so their
 * setters must run first.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.IdLabelPair;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class CurrencyRegEntryDef extends NumericRegEntryDef {

    private String currencyPrefix;
    private String decimalFormatPattern;

    public CurrencyRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
            String validation, String validationMessage, boolean strictValidation,
            Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // The edit input carries the raw stored number, not the formatted text, and emits the
        // value and placeholder attributes only when they are non-blank or set.
        return "<input " + getCssAsStyle(css) + " type=\"text\" id=\"i_" + name + "\" name=\"" + name + "\" "
                + "class=\"text medium-field cf_text " + getCSSClasses(css) + "\" " + "title=\"" + GeneralUtils.escapeXml(title) + "\""
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "")
                + (isRequired() ? " aria-required=\"true\" required " : "")
                + ((value!=null && value.trim().length()!=0) ? " value=\"" + GeneralUtils.escapeXml(value) + "\"" : "") + "/>";
    }

    private String formatToPattern(String value) {
        try {
            NumberFormat numberFormat;
            if (StringUtils.isBlank(decimalFormatPattern)) {
                // With no pattern, the site default locale's currency format is used, falling back
                // to the JVM default locale when there is no locale manager.
                numberFormat = NumberFormat.getCurrencyInstance(localeManager!=null ? localeManager.getSiteDefaultLocale() : Locale.getDefault());
            } else {
                numberFormat = new DecimalFormat(decimalFormatPattern);
            }

            // Example: prefix "EUR " with pattern "#,##0.00" and value "1234.5" gives "EUR
            // 1,234.50" under an English default locale; the value goes through BigDecimal to
            // double before formatting.
            return (StringUtils.isNotBlank(currencyPrefix) ? currencyPrefix : "") + numberFormat.format(new BigDecimal(value).doubleValue());

        } catch (Exception e) {
            // Any failure, such as a null or non-numeric value or an invalid pattern, returns the
            // input unchanged, or "" when it is blank.
            return StringUtils.isBlank(value) ? "" : value; // in case number provided is illegal
        }
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        // Pairs the stored value, as id, with its formatted text, as label.
        return new IdLabelPair(value, formatToPattern(value));
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {

        return (value!=null && value.trim().length()!=0) ? "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">"
                + (formatToPattern(GeneralUtils.escapeXml(value))) + "</span>" : "";
    }


    @Override
    public String getType() {
        return "currency";
    }

    public void setCurrencyPrefix(String currencyPrefix) {
        this.currencyPrefix = currencyPrefix;
    }

    public void setDecimalFormatPattern(String decimalFormatPattern) {
        this.decimalFormatPattern = decimalFormatPattern;
    }

    @Override
    public boolean isLegalValue(String value) {
        // A value is legal unless toNumeric, called with false, yields Long.MIN_VALUE, which this
        // check treats as the mark of an unparseable value.
        return  !(toNumeric(value, false)).equals(new BigDecimal(Long.MIN_VALUE)) ;
    }

}
