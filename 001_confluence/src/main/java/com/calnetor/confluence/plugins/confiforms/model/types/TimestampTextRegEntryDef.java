/*
 * Shows a text field whose stored value is a timestamp in epoch milliseconds, formatted for
 * display with the site date-time format. Both the input and the read-only span pass the value
 * through getDateValue, and toNumeric hands the raw number back for comparisons. The format
 * manager, locale manager and time-zone flag are set through setters after construction. The two
 * conversion methods copy them into a date-time field or a date-time interval field built with the
 * same settings.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimestampTextRegEntryDef extends TextRegEntryDef implements ConvertableToNumeric {
    /**
     * May stay null, in which case getDateFormat falls back to a fixed pattern.
     */
    FormatSettingsManager formatSettingsManager;
    /**
     * Only carried over to the interval conversion; formatting here does not use it.
     */
    protected boolean inUserTimeZone;
    /**
     * Not read for formatting here; it is only passed on by the conversion methods.
     */
    protected LocaleManager localeManager;

    public TimestampTextRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        return "<input " + getCssAsStyle(css) + " type=\"text\" id=\"i_" + name + "\" name=\"" + name + "\" class=\"text medium-field " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\""  + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "") + (isRequired() ? " aria-required=\"true\" required "  : "")
                + (value != null && !value.trim().isEmpty() ? " value=\"" + GeneralUtils.escapeXml(getDateValue(value)) + "\"" : "")
                + "/>";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return value == null || value.trim().isEmpty() ? ""
                : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(getDateValue(value)) + "</span>";
    }

    private String getDateValue(String value) {
        // 0 is treated like blank, so an unset timestamp shows as nothing rather than the epoch
        // start.
        if (StringUtils.isBlank(value) || "0".equals(value)) {
            return "";
        }
        value = value.trim();
        try {
            Calendar c = GregorianCalendar.getInstance();
            // Non-numeric text such as abc makes parseLong throw, and the catch returns the
            // trimmed text unchanged.
            c.setTimeInMillis(Long.parseLong(value));
            // Formatting uses the JVM default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat(), Locale.getDefault());
            return sdf.format(c.getTime());
        } catch (Exception e) {
            return value;
        }
    }

    private String getDateFormat() {
        // Example: with no manager set, a value is shown with the pattern MM/dd/yyyy HH:mm.
        return formatSettingsManager != null ? formatSettingsManager.getDateTimeFormat() : "MM/dd/yyyy HH:mm";
    }

    @Override
    public String getType() {
        return "timestamp";
    }

    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
        this.formatSettingsManager = formatSettingsManager;
    }

    @Override
    public BigDecimal toNumeric(String value, boolean useServerLocale) {
        // Blank maps to zero. Any other text must parse as a long, or NumberFormatException
        // propagates to the caller.
        return StringUtils.isBlank(value) ? BigDecimal.ZERO : new BigDecimal(Long.parseLong(value));
    }

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    @Override
    public boolean isConvertibleToNumeric() {
        return true;
    }

    public void setInUserTimeZone(boolean inUserTimeZone) {
        this.inUserTimeZone = inUserTimeZone;
    }

    /**
     * Carries over the constructor settings plus the format manager, locale manager, service
     * context and time-zone flag, so the new field formats and converts in the same context.
     */
    public DateTimeIntervalRegEntryDef toDateTimeIntervalRegEntryDef() {
        DateTimeIntervalRegEntryDef dateTimeIntervalRegEntryDef = new DateTimeIntervalRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        dateTimeIntervalRegEntryDef.formatSettingsManager = formatSettingsManager;
        dateTimeIntervalRegEntryDef.localeManager = localeManager;
        dateTimeIntervalRegEntryDef.userServiceContext = userServiceContext;
        dateTimeIntervalRegEntryDef.inUserTimeZone = inUserTimeZone;
        return dateTimeIntervalRegEntryDef;
    }

    public DateTimeRegEntryDef toDateTimeRegEntryDef() {
        // Copies the same settings except the time-zone flag, which the new object keeps at its
        // own default.
        DateTimeRegEntryDef dateTimeRegEntryDef = new DateTimeRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        dateTimeRegEntryDef.formatSettingsManager = formatSettingsManager;
        dateTimeRegEntryDef.localeManager = localeManager;
        dateTimeRegEntryDef.userServiceContext = userServiceContext;
        return dateTimeRegEntryDef;
    }
}
