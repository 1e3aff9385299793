/*
 * Defines a form field that holds a start and an end date, extending the single date-time field.
 * It renders two text inputs with calendar pickers, suffixed `_sd` and `_ed`. It reads them back
 * from request parameters into one stored string: two millisecond timestamps joined by "-".
 * Display, export, validation and numeric comparison all parse that string through
 * `DateTimeInterval`, using `getDateFormat()` and the user locale. The inherited `interval`
 * switches the field between date-only mode (when zero) and date-and-time mode. `isValid` can
 * rewrite the inherited `validationMessage` as a side effect, and `handleDateParams` depends on
 * `isValid` to discard bad pairs.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.DateTimeInterval;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DateTimeIntervalRegEntryDef extends DateTimeRegEntryDef {

    public DateTimeIntervalRegEntryDef(String name,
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
    public Object getOriginalFieldValue(String value) {
        // Parses the stored "start-end" string with the field's effective format and the user's
        // locale, so callers get the interval object rather than the raw text.
        return DateTimeInterval.create(value, getDateFormat(), this.getUserLocale());
    }

    @Override
    protected String asHtml(String value) {
        // A stored "0" is treated as no value, so neither input gets a value attribute.
        if ("0".equals(value)) {
            value = "";
        }

        String dtFormat = getDateFormat();
        DateTimeInterval dateTimeInterval = DateTimeInterval.create(value, getDateFormat(), this.getUserLocale());

        // The ids and names `<name>_sd` and `<name>_ed` are the keys `getParameterValue` reads
        // back. `data-ti` falls back to `DEFAULT_INTERVAL` when `interval` is 0. Date-only mode
        // uses 160px inputs and the plain calendar icon; otherwise inputs are 220px and the icon
        // class gets the "-time" suffix.
        return "<input " + getCssAsStyle(css) + " autocomplete=\"off\" aria-autocomplete=\"none\" data-ti=\"" + (interval > 0 ? interval : DEFAULT_INTERVAL) +"\" placeholder=\"" + dtFormat + "\" type=\"text\" id=\"i_" + name
                + "_sd\" name=\"" + name + "_sd\" style=\"max-width:" + (interval==0?"160":"220") + "px !important\" class=\"text medium-field " + getDatePickerClassName() + "\" title=\"" + GeneralUtils.escapeXml(title) + "\""
                + getFormattingAttributes()
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "")
                + (isRequired() ? " aria-required=\"true\" required " : "")
                + (value == null || value.trim().isEmpty() ? "" :
                " value=\"" + GeneralUtils.escapeXml(tryToFormat(String.valueOf(dateTimeInterval.isStartDateGiven() ? dateTimeInterval.getStartDate() : ""), false)) + "\"")
                + "/> <span id=\"i_cal_" + name + "_sd\" title=\"select date and time for " + GeneralUtils.escapeXml(title) + "\" class=\"aui-icon cf-field-icon aui-icon-small cf_cal_picker aui-iconfont-calendar cf-calendar" + (interval>0?"-time":"") + "\" data-ref=\"" + name + "_sd\" style=\"cursor:pointer\"></span>"
                + " -<input " + getCssAsStyle(css) + " autocomplete=\"off\" aria-autocomplete=\"none\" data-ti=\"" + (interval > 0 ? interval : DEFAULT_INTERVAL) + "\" placeholder=\"" + dtFormat + "\" type=\"text\" id=\"i_" + name
                + "_ed\" name=\"" + name + "_ed\" style=\"max-width:" + (interval==0?"160":"220") + "px !important;margin-left: 10px;\" class=\"text medium-field " + getDatePickerClassName() + "\" title=\"" + GeneralUtils.escapeXml(title) + "\""
                + getFormattingAttributes()
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "")
                + (isRequired() ? " aria-required=\"true\" required " : "")
                + (value == null || value.trim().isEmpty() ? "" :
                " value=\"" + GeneralUtils.escapeXml(tryToFormat(String.valueOf(dateTimeInterval.isEndDateGiven() ? dateTimeInterval.getEndDate() : ""), false)) + "\"")
                + "/> <span id=\"i_cal_" + name + "_ed\" title=\"select date and time for " + GeneralUtils.escapeXml(title) + "\" class=\"aui-icon cf-field-icon aui-icon-small cf_cal_picker aui-iconfont-calendar cf-calendar" + (interval>0?"-time":"") + "\" data-ref=\"" + name + "_ed\" style=\"cursor:pointer\"></span>";
    }


    /**
     * With a time part, the field's own format goes into `data-format-dt` and the global date
     * format into `data-format-d`. Without one, the field's format goes into `data-format-d` and
     * the global date-time and time formats fill the rest.
     */
    @Override
    String getFormattingAttributes() {
        if (isWithInterval()) {
            return " data-format-d=\"" + formatSettingsManager.getDateFormat() + "\" data-format-dt=\"" + getDateFormat() + "\" data-format-t=\"" + getTimeFormat() + "\"";
        } else {
            return " data-format-d=\"" + getDateFormat() + "\" data-format-dt=\"" + formatSettingsManager.getDateTimeFormat() + "\" data-format-t=\"" + formatSettingsManager.getTimeFormat() + "\"";
        }
    }

    /**
     * Any nonzero `interval` counts as having a time part. Zero means date only.
     */
    public boolean isWithInterval() {
        return this.interval != 0;
    }

    private String getDatePickerClassName() {
        return this.interval == 0 ? "confiformdate" : "confiformdatetime";
    }

    /**
     * Builds "start" or "start-end" in milliseconds. It first tries `<key>_sd`/`<key>_ed`, then
     * `<key>.startDate`/`<key>.endDate`. It then tries a single formatted `<key>` value holding
     * both dates. For example, start 1700000000000 and end 1700003600000 give
     * "1700000000000-1700003600000". A missing or unparseable start yields "".
     */
    @Override
    public String getParameterValue(String key, Map parameters) {
        String startDateKey = key + "_sd";
        String endDateKey = key + "_ed";

        StringBuilder sb = new StringBuilder();
        if (parameters != null) {
            if (parameters.containsKey(startDateKey)) {
                String sd = ((String[]) parameters.get(startDateKey))[0];
                // Uses the parent's single-date `toNumeric`, not this class's override, which
                // would read a start date out of an interval. `Long.MIN_VALUE` is the "could not
                // parse" marker and is skipped.
                long t = super.toNumeric(sd, false).longValue();
                if (t != Long.MIN_VALUE) {
                    sb.append(t);
                }
            } else if(parameters.containsKey(key + ".startDate")) {
                String sd = ((String[]) parameters.get(key + ".startDate"))[0];
                long t = super.toNumeric(sd, false).longValue();
                if (t != Long.MIN_VALUE) {
                    sb.append(t);
                }
            }

            // The end date is only added after a start was found, so the result never begins with
            // "-".
            if (sb.length() > 0) {
                if (parameters.containsKey(endDateKey)) {
                    String ed = ((String[]) parameters.get(endDateKey))[0];
                    long t = super.toNumeric(ed, false).longValue();
                    if (t != Long.MIN_VALUE) {
                        sb.append("-").append(t);
                    }
                } else if(parameters.containsKey(key + ".endDate")) {
                    String ed = ((String[]) parameters.get(key + ".endDate"))[0];
                    long t = super.toNumeric(ed, false).longValue();
                    if (t != Long.MIN_VALUE) {
                        sb.append("-").append(t);
                    }
                }
            }
            if (parameters.containsKey(key)) {
                String paramValue = ((String[]) parameters.get(key))[0];
                // Separators are tried from longest to shortest. A value like "a --- b" also
                // contains "-", so checking the bare hyphen first would split it into more than
                // two parts, and `handleDateParams` ignores such splits.
                if (StringUtils.isNotBlank(paramValue) && paramValue.contains(" --- ")) {
                    String[] startAndAndDateFormatted = paramValue.split(" --- ");
                    handleDateParams(sb, startAndAndDateFormatted);
                } else if (StringUtils.isNotBlank(paramValue) && paramValue.contains(" - ")) {
                    String[] startAndAndDateFormatted = paramValue.split(" - ");
                    handleDateParams(sb, startAndAndDateFormatted);
                } else if (StringUtils.isNotBlank(paramValue) && paramValue.contains("-")) {
                    String[] startAndAndDateFormatted = paramValue.split("-");
                    handleDateParams(sb, startAndAndDateFormatted);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Acts only on exactly two parts; any other count leaves the builder untouched. After
     * appending, the whole builder is cleared if the combined text fails `isValid`. For example, a
     * start later than the end leaves "" as the parameter value.
     */
    private void handleDateParams(StringBuilder sb, String[] startAndAndDateFormatted) {
        if (startAndAndDateFormatted.length == 2) {
            long t = super.toNumeric(startAndAndDateFormatted[0].trim(), false).longValue();
            if (t != Long.MIN_VALUE) {
                sb.append(t);
            }

            t = super.toNumeric(startAndAndDateFormatted[1].trim(), false).longValue();
            if (t != Long.MIN_VALUE) {
                sb.append("-").append(t);
            }

            if (!this.isValid(sb.toString())) {
                sb.delete(0, sb.length());
            }
        }
    }

    /**
     * A custom format wins. Otherwise the global date format is used when `interval` is 0, and the
     * global date-time format when it is not.
     */
    @Override
    public String getDateFormat() {
        if (StringUtils.isNotBlank(this.format)) {
            return this.format;
        }
        return this.interval == 0 ? formatSettingsManager.getDateFormat() : formatSettingsManager.getDateTimeFormat();
    }

    /**
     * Same choice as `getDateFormat()` but ignoring any custom format.
     */
    @Override
    public String getDefaultFormat() {
        return this.interval == 0 ? formatSettingsManager.getDateFormat() : formatSettingsManager.getDateTimeFormat();
    }

    /**
     * Null exports as ""; any other value is rendered as formatted period text.
     */
    @Override
    public String getValueForExport(String value) {
        return value==null ? "" : DateTimeInterval.create(value, getDateFormat(), this.getUserLocale()).getAsPeriodFormatted();
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return value==null || value.trim().isEmpty() ? "" : ("<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(getDate(value)) + "</span>");
    }

    /**
     * Only values `DateTimeInterval` reports as convertible are reformatted, shifted to the user's
     * time zone when `inUserTimeZone` is set. Anything else is returned unchanged for the caller
     * to escape.
     */
    private String getDate(String value) {
        if (DateTimeInterval.isConvertable(value, this.getUserLocale())) {
            DateTimeInterval dateTimeInterval = DateTimeInterval.create(value, getDateFormat(), this.getUserLocale());
            if (inUserTimeZone) {
                dateTimeInterval.setTimezoneCode(userServiceContext.getUserTimeZone().getID());
            }
            return dateTimeInterval.getAsPeriodFormatted();
        }
        return value;
    }

    @Override
    public String getType() {
        return "datetimeinterval";
    }

    /**
     * Blank values pass. A missing end date is reported before a missing start date, and a start
     * later than the end fails with both dates in the message.
     */
    @Override
    public boolean isValid(String value) {
        if (StringUtils.isNotBlank(value)) {
            DateTimeInterval dti = DateTimeInterval.create(value, getDateFormat(), this.getUserLocale());
            if (!dti.isEndDateGiven()) {
                // Called only for its effect of setting `validationMessage` before returning
                // false.
                getValidationMessage(value, "End date missing");
                return false;
            } else if (!dti.isStartDateGiven()) {
                getValidationMessage(value, "Start date missing");
                return false;
            } else if (dti.isStartDateGiven() && dti.isEndDateGiven() && dti.getStartDate() > dti.getEndDate()) {
                getValidationMessage(value, "Start date: " + dti.getStartDateFormatted() + " must be before the End date: " + dti.getEndDateFormatted());
                return false;
            } else return dti.getEndDate() - dti.getStartDate() >= 0;
        } else {
            return true;
        }
    }

    /**
     * Returns nothing and rewrites the `validationMessage` field. The given default is used when
     * no message is configured. A configured message that references entry values is resolved
     * against a one-field entry made from this field's name and the checked value.
     */
    void getValidationMessage(String value, String defaultMessage) {
        if(!hasValidationMessage()) {
            validationMessage = defaultMessage;
        } else if(ValueFinder.hasEntryRef(validationMessage)) {
            validationMessage = ValueFinder.applyContextDataVars(validationMessage, RegEntry.createFromKeyValue(name, value), AuthenticatedUserThreadLocal.get(), Collections.nCopies(1, this),false, false, userServiceContext, false);
        }
    }

    /**
     * An interval compares as its start timestamp. A value without a start date gives
     * `Long.MIN_VALUE`, the same "unparseable" marker the parent uses.
     */
    @Override
    public BigDecimal toNumeric(String value, boolean useServerLocale) {
        Long startDate = DateTimeInterval.create(value, getDateFormat(), this.getUserLocale()).getStartDate();
        return new BigDecimal(startDate == null ? Long.MIN_VALUE : startDate);
    }

    /**
     * Unlike the parent, which returns the configured step, this reads the interval from the
     * parsed value.
     */
    @Override
    public int getInterval(String value) {
        return DateTimeInterval.create(value, getDateFormat(), this.getUserLocale()).getInterval();
    }

    public DateTimeInterval createInterval(String value) {
        return DateTimeInterval.create(value, getDateFormat(), this.getUserLocale());
    }

    /**
     * Builds a single date-time field from the constructor arguments plus three services copied
     * below. Settings neither passed to the constructor nor set here are not carried over.
     */
    public DateTimeRegEntryDef toDateTimeRegEntryDef() {
        DateTimeRegEntryDef dateTimeRegEntryDef =  new DateTimeRegEntryDef(name,
                title,
                description,
                placeholder,
                required,
                css,
                validation,
                validationMessage,
                strictValidation,
                restrictions);
        dateTimeRegEntryDef.formatSettingsManager = this.formatSettingsManager;
        dateTimeRegEntryDef.localeManager = this.localeManager;
        dateTimeRegEntryDef.userServiceContext = this.userServiceContext;
        return dateTimeRegEntryDef;
    }
}
