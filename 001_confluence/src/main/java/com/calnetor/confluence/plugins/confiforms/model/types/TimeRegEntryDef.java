/*
 * Handles a time-of-day field built on the date-time field type. It renders a text input with a
 * clock picker, and it formats with the field's own format or the site time format. It also
 * converts values to numbers for comparison and validation. toNumeric is the core: it returns
 * Long.MIN_VALUE as a sentinel for blank, pattern-failing or unparsable input, and isValid treats
 * that sentinel as failure. Values that are already numeric pass straight through.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class TimeRegEntryDef extends DateTimeRegEntryDef implements ConvertableToNumeric {

    TimeRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // data-ti carries the picker step: the configured interval when positive, otherwise
        // DEFAULT_INTERVAL, so 0 or a negative interval never reaches the page.
        return "<input " + getCssAsStyle(css) + " data-ti=\"" + (interval > 0 ? interval : DEFAULT_INTERVAL) + "\" placeholder=\"" + getDateFormat() + "\"  type=\"text\" id=\"i_" + name + "\" name=\"" + name + "\" autocomplete=\"off\" class=\"text short-field confiformtime " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\"" + getFormattingAttributes() + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "") + (isRequired() ? " aria-required=\"true\" required " : "")
                + (value != null && !value.trim().isEmpty() ? " value=\"" + GeneralUtils.escapeXml(tryToFormat(value, false)) + "\"" : "") + "/>"
                + " <span id=\"i_cal_" + name + "\" title=\"select time for " + GeneralUtils.escapeXml(title) + "\" class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-calendar cf-calendar-clock cf_cal_picker\" data-ref=\"" + name + "\"  style=\"cursor:pointer\"></span>";
    }

    @Override
    String getFormattingAttributes() {
        // The date-time and time attributes both carry the time format, while data-format-d keeps
        // the site date format.
        return " data-format-d=\"" + formatSettingsManager.getDateFormat() + "\" data-format-dt=\"" + getDateFormat() + "\" data-format-t=\"" + getDateFormat() + "\"";
    }

    @Override
    public String getDateFormat() {
        // Example: a format of HH:mm set on the field wins; left blank, the site time format
        // applies.
        return StringUtils.isBlank(format) ? formatSettingsManager.getTimeFormat() : format;
    }

    @Override
    public String getDefaultFormat() {
        return formatSettingsManager.getTimeFormat();
    }

    @Override
    public String getType() {
        return "time";
    }

    @Override
    public BigDecimal toNumeric(String value, boolean useServerLocale) {
        try {
            if (StringUtils.isBlank(value)) {
                return new BigDecimal(Long.MIN_VALUE);
            } else if (NumberUtils.isNumber(value)) {
                // A decimal such as 1.5 passes isNumber but makes Long.valueOf throw, which the
                // catch turns into Long.MIN_VALUE.
                return new BigDecimal(Long.valueOf(value));
            }

            // values not matching the validation pattern (without the unique marker) are treated as invalid;
            // the time format that isValid leaves in its place for the message is no pattern
            if ((required || StringUtils.isNotBlank(value)) && validation != null && !validation.equals(getDateFormat()) && !Pattern.compile(validation.replace("[unique]", "")).matcher(value).matches()) {
                return new BigDecimal(Long.MIN_VALUE);
            }

            // Parsing uses the server time zone unless the field is set to the user's zone. The
            // locale follows useServerLocale.
            TimeZone timeZone = !isInUserTimeZone() ? userServiceContext.getServerTimeZone() : userServiceContext.getUserTimeZone();
            ConfiFormFieldValuesFormatter confiFormFieldValuesFormatter = new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager);
            return new BigDecimal(getDate(value, useServerLocale ? confiFormFieldValuesFormatter.getServerLocale() : confiFormFieldValuesFormatter.getUserLocale(), getDateFormat(), timeZone).getTime());
        } catch (Exception e) {
            return new BigDecimal(Long.MIN_VALUE);
        }
    }

    @Override
    public boolean isValid(String value) {
        // An optional blank value is valid without conversion. A required blank value reaches
        // toNumeric, which returns the sentinel, so it fails.
        if (!required && !StringUtils.isNotBlank(value) || toNumeric(value, false).longValue() != Long.MIN_VALUE) {
            return true;
        }
        // On failure the validation text becomes the expected time format, which the error message
        // shows; toNumeric does not read it as a pattern.
        validation = getDateFormat();
        return false;
    }

}
