/*
 * Defines a date-and-time form field extending the date field. It renders one text input with a
 * time-aware calendar picker and converts between stored millisecond timestamps and user-facing
 * text. `tryToFormat` turns a stored value into text in `getDateFormat()`. `toNumeric` parses text
 * back through a chain of locale and format attempts, returning `Long.MIN_VALUE` when nothing
 * works. `isValid` accepts whatever the parent accepts or `toNumeric` can parse. `interval` is the
 * picker step written into `data-ti`; subclasses use zero to mean date only.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class DateTimeRegEntryDef extends DateRegEntryDef {

    /**
     * Fallback step, used when `interval` is 0 in `asHtml` and when `setInterval` gets a negative
     * or non-numeric value.
     */
    protected final static int DEFAULT_INTERVAL = 30;
    protected int interval = DEFAULT_INTERVAL;

    public DateTimeRegEntryDef(String name,
                               String title,
                               String description,
                               String placeholder,
                               boolean required,
                               String css,
                               String validation,
                               String validationMessage,
                               boolean strictValidation,
                               Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        String dtFormat = getDateFormat();
        // `data-ti` uses `DEFAULT_INTERVAL` when `interval` is 0. The value attribute shows the
        // stored value reformatted with `tryToFormat` in the user locale.
        return "<input " + getCssAsStyle(css) + " autocomplete=\"off\" aria-autocomplete=\"none\" data-ti=\"" + + (interval > 0 ? interval : DEFAULT_INTERVAL) + "\" placeholder=\"" + dtFormat + "\" type=\"text\" id=\"i_" + name
                +  "\" name=\"" + name + "\" style=\"max-width:220px !important\" class=\"text medium-field confiformdatetime " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\""
                + getFormattingAttributes()
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "")
                + (isRequired() ? " aria-required=\"true\" required " : "")
                + (value == null || value.trim().isEmpty() ? "" :
                (" value=\"" + GeneralUtils.escapeXml(tryToFormat(value, false)) + "\""))
                + "/> <span id=\"i_cal_" + name + "\" title=\"select date and time for " + GeneralUtils.escapeXml(title) + "\" class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-calendar cf-calendar-time cf_cal_picker\" data-ref=\"" + name + "\" style=\"cursor:pointer\"></span>";
    }

    @Override
    String getFormattingAttributes() {
        return " data-format-d=\"" + formatSettingsManager.getDateFormat() +  "\" data-format-dt=\"" + getDateFormat() + "\" data-format-t=\"" + getTimeFormat() + "\"";
    }

    /**
     * Only a custom format containing spaces is mined for a time pattern. The last space-separated
     * token is taken, joined with the token before it when that last token is "a" or "Z". For
     * example, "dd/MM/yyyy hh:mm a" gives "hh:mm a". Otherwise the global time format is returned.
     */
    String getTimeFormat() {
        String dateFormat = getDateFormat();
        if (dateFormat.contains(" ") && StringUtils.isNotBlank(format)) {
            String[] parts = dateFormat.split(" ");
            String timeFormat = parts[parts.length-1];
            if ("a".equals(timeFormat) || "Z".equals(timeFormat)) {
                try {
                    timeFormat = parts[parts.length - 2] + " " + parts[parts.length - 1];
                } catch (Throwable t) {
                    // ignore
                }
            }
            if (StringUtils.isNotBlank(timeFormat)) {
                return timeFormat;
            }
        }
        return formatSettingsManager.getTimeFormat();
    }

    @Override
    public String getDefaultFormat() {
        return formatSettingsManager.getDateTimeFormat();
    }

    @Override
    public String getDateFormat() {
        if (StringUtils.isNotBlank(format)) {
            return format;
        }
        return formatSettingsManager.getDateTimeFormat();
    }

    @Override
    public String getType() {
        return "datetime";
    }

    /**
     * The global date and time formats joined by a space, used as one of the fallback patterns in
     * `toNumeric`.
     */
    protected String getOldDateTimeFormat() {
        return formatSettingsManager.getDateFormat() + " " + formatSettingsManager.getTimeFormat();
    }

    /**
     * Fails only when the parent rejects the value and `toNumeric` cannot parse it either. On
     * failure, the `validation` field is overwritten with the expected date pattern.
     */
    @Override
    public boolean isValid(String value) {
        boolean valid = super.isValid(value);

        // invalid only if the value cannot be parsed as a date in any supported way
        if ( (!valid) && toNumeric(value, false).longValue() == Long.MIN_VALUE ) {
            validation = getDateFormat();
            return false;
        }

        return true;
    }

    /**
     * A purely numeric value is taken directly as a millisecond timestamp; other text is parsed
     * with `toNumeric` first. Unparseable input gives "". Formatting is lenient, uses the server
     * or user locale, and uses the user's time zone when `inUserTimeZone` is set. If an exception
     * occurs, it is logged and the trimmed input is returned.
     */
    @Override
    protected String tryToFormat(String value, boolean useServerLocale) {
        if (StringUtils.isNotBlank(value)) {
            value = value.trim();
            try {
                Date d = null;
                long l = (

                        GeneralUtils.isNumber(value) ? GeneralUtils.toLong(value) : this.toNumeric(value, useServerLocale).longValue()

                );
                if ( l==Long.MIN_VALUE )
                    return "";
                d = new Date(l);

                ConfiFormFieldValuesFormatter confiFormFieldValuesFormatter = new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getDateFormat(), useServerLocale ? confiFormFieldValuesFormatter.getServerLocale() : confiFormFieldValuesFormatter.getUserLocale());
                simpleDateFormat.setLenient(true);
                if (inUserTimeZone) {
                    simpleDateFormat.setTimeZone(userServiceContext.getUserTimeZone());
                }
                return simpleDateFormat.format(d);
            } catch (Exception e) {
                ConfiLogger.logWarnOnDebug("Could not format the value as date: " + value, e);
            }
        }
        return value;
    }

    /**
     * Blank gives `Long.MIN_VALUE`. The time zone is the server's unless the field is in user time
     * zone. Attempts run in this order, and the first success wins: the field format in the chosen
     * locale; a numeric string as a timestamp; the server locale; US with the older date-plus-time
     * format; US with the field format; the JVM default locale; US; a plain decimal; the user
     * locale with the parent's date format; and finally `FilterMatcher.parseTimestamp`.
     */
    @Override
    public BigDecimal toNumeric(String value, boolean useServerLocale) {
        if (StringUtils.isBlank(value)) {
            return new BigDecimal(Long.MIN_VALUE);
        }

        TimeZone timeZone = (!this.isInUserTimeZone() ? userServiceContext.getServerTimeZone() : userServiceContext.getUserTimeZone());

        try {
            ConfiFormFieldValuesFormatter confiFormFieldValuesFormatter = new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager);
            return new BigDecimal(getDate(value, useServerLocale ? confiFormFieldValuesFormatter.getServerLocale()  : confiFormFieldValuesFormatter.getUserLocale(), getDateFormat(), timeZone).getTime());
        } catch (Exception e) {
            // numeric values are taken as timestamps
            if (NumberUtils.isNumber(value)) {
                return new BigDecimal(Long.valueOf(value));
            }

            // could not be parsed with the user locale
            try {
                ConfiFormFieldValuesFormatter confiFormFieldValuesFormatter = new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager);
                return new BigDecimal(getDate(value,  confiFormFieldValuesFormatter.getServerLocale(), timeZone).getTime());
            } catch (Exception e1) {
                try {
                    return new BigDecimal(getDate(value, Locale.US, getOldDateTimeFormat(), timeZone).getTime());
                } catch (Exception e2) {
                    try {
                        return new BigDecimal(getDate(value, Locale.US, getDateFormat(), timeZone).getTime());
                    } catch (Exception e3) {
                        try {
                            return new BigDecimal(getDate(value, Locale.getDefault(), timeZone).getTime());
                        } catch (Exception e4) {
                            try {
                                return new BigDecimal(getDate(value, Locale.US, timeZone).getTime());
                            } catch (Exception e5) {
                                try {
                                    return new BigDecimal(value);
                                } catch (Exception e6) {
                                    try {
                                        ConfiFormFieldValuesFormatter confiFormFieldValuesFormatter = new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager);
                                        return new BigDecimal(getDate(value, confiFormFieldValuesFormatter.getUserLocale(), super.getDateFormat(), timeZone).getTime());
                                    } catch (Exception e7) {
                                        return new BigDecimal(FilterMatcher.parseTimestamp(value, userServiceContext, false));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Zero is kept (date-only mode in the interval subclass). Negative or non-numeric input resets
     * to `DEFAULT_INTERVAL`.
     */
    public void setInterval(String interval) {
        try {
            this.interval = Integer.parseInt(interval);

            if (this.interval<0) {
                this.interval = DEFAULT_INTERVAL;
            }
        } catch (Exception e) {
            this.interval = DEFAULT_INTERVAL;
        }
    }

    /**
     * Ignores the value and returns the configured step; the interval subclass overrides this to
     * read the value instead.
     */
    public int getInterval(String value) {
        return this.interval;
    }

    @Override
    public int getInternalIntervalValue() {
        return interval;
    }
}
