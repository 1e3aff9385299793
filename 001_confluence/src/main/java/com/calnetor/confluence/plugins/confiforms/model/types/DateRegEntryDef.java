/*
 * Handles a date field: it renders a text input with a calendar picker, turns typed dates into
 * epoch milliseconds and formats stored milliseconds back into text. toNumeric is the central
 * parser, trying several locales and finally FilterMatcher, and returns Long.MIN_VALUE as the
 * marker for a blank value. getParameterValue, validation, export and display all go through it or
 * through tryToFormat. The pattern is the configured format or else the global date format, so
 * setFormatSettingsManager and setLocaleManager must be called before rendering or parsing.
 * inUserTimeZone picks the user's time zone over the server's.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.DateHolder;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class DateRegEntryDef extends TextRegEntryDef implements ConvertableToNumeric {
    /**
     * Set after construction; getDateFormat needs it when no format is configured, and every
     * locale lookup needs both managers.
     */
    protected FormatSettingsManager formatSettingsManager;
    protected LocaleManager localeManager;
    /**
     * Custom SimpleDateFormat pattern; blank means the global date format is used.
     */
    protected String format;
    protected boolean inUserTimeZone;

    public DateRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    /**
     * The input always gets the date pattern as a placeholder, plus a second placeholder attribute
     * when one is configured; a stored value is shown formatted in the user locale.
     */
    protected String asHtml(String value) {

        return "<input " + getCssAsStyle(css) + " placeholder=\"" + getDateFormat() + "\"  type=\"text\" id=\"i_" + name + "\" name=\"" + name + "\" autocomplete=\"off\" aria-autocomplete=\"none\" style=\"max-width:160px !important\" class=\"text large-field confiformdate "
                + getCSSClasses(css) + "\" title=\"" + GeneralUtils.xssSafe(title) + "\"" + getFormattingAttributes() +
                (isPlaceholderSet() ? (" placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" ") : "") +
                (isRequired() ? " aria-required=\"true\" required " : "") +
                (value == null || value.trim().isEmpty() ? "" : " value=\"" + GeneralUtils.escapeXml(tryToFormat(value, false)) + "\"") + "/> " +
                "<span id=\"i_cal_" + name + "\" title=\"select date for " + GeneralUtils.xssSafe(title) + "\" class=\"aui-icon cf-field-icon aui-icon-small cf-calendar aui-iconfont-calendar" +
                " cf_cal_picker\" data-ref=\"" + name + "\"  style=\"cursor:pointer\"></span>";
    }

    /**
     * Exposes the date, date-time and time patterns to client-side code; only the date pattern
     * honours this field's custom format.
     */
    String getFormattingAttributes() {
        return " data-format-d=\"" + getDateFormat() + "\" data-format-dt=\"" + formatSettingsManager.getDateTimeFormat() + "\" data-format-t=\"" + formatSettingsManager.getTimeFormat() + "\"";
    }

    public String getDefaultFormat() {
        return formatSettingsManager.getDateFormat();
    }

    public String getDateFormat() {
        return StringUtils.isBlank(format) ? formatSettingsManager.getDateFormat() : format;
    }

    /**
     * Blank input gives Long.MIN_VALUE, which callers treat as no date. Otherwise parsing is tried
     * in order: the requested locale, a plain number, the server locale, the JVM default locale,
     * the US locale, a plain long and finally FilterMatcher.parseTimestamp, and the first success
     * wins. Parsing uses the server time zone unless inUserTimeZone is set.
     */
    public BigDecimal toNumeric(String value, boolean useServerLocale) {
        if (StringUtils.isBlank(value))
            return new BigDecimal(Long.MIN_VALUE);
        TimeZone timeZone = !isInUserTimeZone() ? userServiceContext.getServerTimeZone() : userServiceContext.getUserTimeZone();
        try {
            return new BigDecimal(getDate(value, useServerLocale ? getServerLocale() : getUserLocale(), timeZone).getTime());
        } catch (Exception e3) {
            if (NumberUtils.isNumber(value))
                return new BigDecimal(Long.parseLong(value));
            try {
                return new BigDecimal(getDate(value, getServerLocale(), timeZone).getTime());
            } catch (Exception e4) {
                try {
                    return new BigDecimal(getDate(value, Locale.getDefault(), timeZone).getTime());
                } catch (Exception e) {
                    try {
                        return new BigDecimal(getDate(value, Locale.US, timeZone).getTime());
                    } catch (Exception e1) {
                        try {
                            return new BigDecimal(Long.parseLong(value));
                        } catch (Exception e2) {
                            // maybe FilterMatcher can handle
                            return new BigDecimal(FilterMatcher.parseTimestamp(value, userServiceContext, false));
                        }
                    }
                }
            }
        }
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        if (StringUtils.isBlank(value))
            return null;

        value = value.trim();
        // Numeric strings are already milliseconds; anything else is parsed with the server
        // locale.
        return GeneralUtils.isNumber(value) ? new DateHolder(GeneralUtils.toLong(value)) : new DateHolder(toNumeric(value, true).longValue()); // in numeric form
    }

    @Override
    public String getValueForExport(String value) {
        // Export formats in the server locale, whereas the read-only view uses the user locale.
        return tryToFormat(value, true);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return (value == null || value.trim().isEmpty()) ? "" :
                ("<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(tryToFormat(value, false))
                        + "</span>");
    }

    @Override
    public String getParameterValue(String key, Map parameters) {
        // Only the first submitted value for the key is used. A blank submission becomes "",
        // otherwise the value is turned into an epoch-millisecond string such as "12345", and the
        // raw text is returned only when conversion yields Long.MIN_VALUE.
        String value = parameters == null || !parameters.containsKey(key) ? null : String.valueOf(((String[]) parameters.get(key))[0]);
        long l = StringUtils.isBlank(value) ? Long.MIN_VALUE : toNumeric(value, false).longValue();
        if (StringUtils.isBlank(value))
            return "";
        else if (l == Long.MIN_VALUE)
            return value;
        else
            return String.valueOf(l);
    }

    /**
     * Null and blank values are returned unchanged. A numeric string is taken as milliseconds and
     * anything else is parsed first; the result is formatted with the field's pattern. The time
     * zone is set only when inUserTimeZone is set, otherwise SimpleDateFormat keeps the JVM
     * default zone. Any failure is logged and the raw value returned.
     */
    protected String tryToFormat(String value, boolean useServerLocale) {
        if (StringUtils.isNotBlank(value))
            value = value.trim();
        else
            return value;

        try {
            Date d = null;
            long l = GeneralUtils.isNumber(value) ? GeneralUtils.toLong(value) : toNumeric(value, useServerLocale).longValue();
            if (l != Long.MIN_VALUE)
                d = new Date(l);
            if (d == null)
                return value;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getDateFormat(), useServerLocale ? getServerLocale() : getUserLocale());
            simpleDateFormat.setLenient(true);
            if (inUserTimeZone) {
                simpleDateFormat.setTimeZone(userServiceContext.getUserTimeZone());
            }
            return simpleDateFormat.format(d);
        } catch (Exception e) {
            ConfiLogger.logWarnOnDebug("Could not format the value as date: " + value, e);
            return value;
        }
    }

    @Override
    public String getType() {
        return "date";
    }

    @Override
    public boolean isValid(String value) {
        // A required field with a blank value, or a non-blank value that converts to
        // Long.MIN_VALUE, fails; the validation string is then replaced with the date pattern for
        // the rest of this object's life.
        if ((required ||
                StringUtils.isNotBlank(value)) && toNumeric(value, false).longValue() == Long.MIN_VALUE) {
            validation = getDateFormat();
            return false;
        }
        return true;
    }

    /**
     * A new formatter is built from the two managers on each call.
     */
    public Locale getUserLocale() {
        return new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager).getUserLocale();
    }

    Locale getServerLocale() {
        return new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager).getServerLocale();
    }


    protected Date getDate(String value, Locale locale, TimeZone timeZone) throws ParseException {
        return getDate(value, locale, StringUtils.isBlank(format) ? getDateFormat() : format, timeZone);
    }

    protected Date getDate(String value, Locale locale, String dateFormat, TimeZone timeZone) throws ParseException {
        // A digit string whose length differs from the pattern's is taken as epoch milliseconds;
        // one of equal length is parsed with the pattern. So with "ddMMyy", six digits are read as
        // a date, while a 13-digit value is milliseconds.
        if (GeneralUtils.isLongNumber(value) && value.length() != GeneralUtils.unnullify(dateFormat).length()) {
            return new Date(GeneralUtils.toLong(value));
        }
        // A null locale falls back to the JVM default locale, and the parser keeps
        // SimpleDateFormat's default leniency.
        SimpleDateFormat sdf = locale == null ? new SimpleDateFormat(dateFormat) : new SimpleDateFormat(dateFormat, locale);
        sdf.setTimeZone(timeZone);
        return sdf.parse(value);
    }

    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
        this.formatSettingsManager = formatSettingsManager;
    }

    public FormatSettingsManager getFormatSettingsManager() {
        return formatSettingsManager;
    }

    public boolean isConvertibleToNumeric() {
        return true;
    }

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public int getInternalIntervalValue() {
        return 0;
    }

    /**
     * Copies the constructor settings, the injected managers, the context, the time zone choice
     * and the custom format, so the interval field uses the same pattern and zone; getDateFormat
     * and locale lookups there depend on the copied managers.
     */
    public DateTimeIntervalRegEntryDef toDateTimeIntervalRegEntryDef() {
        DateTimeIntervalRegEntryDef dateTimeIntervalRegEntryDef = new DateTimeIntervalRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        dateTimeIntervalRegEntryDef.formatSettingsManager = formatSettingsManager;
        dateTimeIntervalRegEntryDef.localeManager = localeManager;
        dateTimeIntervalRegEntryDef.userServiceContext = userServiceContext;
        dateTimeIntervalRegEntryDef.inUserTimeZone = inUserTimeZone;
        dateTimeIntervalRegEntryDef.format = format;
        return dateTimeIntervalRegEntryDef;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setInUserTimeZone(boolean inUserTimeZone) {
        this.inUserTimeZone = inUserTimeZone;
    }

    public boolean isInUserTimeZone() {
        return inUserTimeZone;
    }

    public boolean requiresInitialization() {
        return true;
    }

    @Override
    public boolean isLegalValue(String value) {
        // Blank is always legal here, leaving emptiness to the required check in isValid; under
        // strict validation a value must also parse and pass the regular expression check.
        if(StringUtils.isBlank(value))
            return true;

        if (isStrictValidation()) {
            return toNumeric(value, false).longValue() != Long.MIN_VALUE && isValidByRegExp(value);
        } else
            return true;
    }
}
