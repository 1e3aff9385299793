/*
 * Handles a date-range form field whose dates are entered and shown in the Persian (Jalali)
 * calendar. toNumeric turns the submitted start and end inputs into numeric timestamps, and
 * getParameterValue joins them as "start-end". That stored string is later parsed back through
 * DateTimeInterval for editing, read-only display and validation. Two flags set after construction
 * shape each step: withTimePicker widens the inputs, switches the picker icon and adds a time of
 * day to parsed timestamps, while usePersianNumbers reaches the page only as a data attribute.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.ixnolin.tools.jalali.JalaliCalendar;
import com.ixnolin.tools.jalali.JalaliDate;
import com.calnetor.confluence.plugins.confiforms.util.DateTimeInterval;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class PersianIntervalRegEntryDef extends DateTimeIntervalRegEntryDef {

    /**
     * When true, the inputs are 200 wide instead of 160, the icons get the -time class suffix, and
     * toNumeric adds the time part that follows the space.
     */
    private boolean withTimePicker;

    private boolean usePersianNumbers;

    public PersianIntervalRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, RegEntryDef.Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    public void setWithTimePicker(boolean withTimePicker) {
        this.withTimePicker = withTimePicker;
    }

    public void setUsePersianNumbers(boolean usePersianNumbers) {
        this.usePersianNumbers = usePersianNumbers;
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // A blank value renders as an empty string. A convertible interval shows both ends as
        // Persian dates separated by " - "; anything else is escaped and shown as stored.
        return value != null && !value.trim().isEmpty() ? "<span " + getCssAsStyleAndClasses(css) + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(DateTimeInterval.isConvertable(value, getUserLocale()) ? formatAsPersianInterval(value) : value)  + "</span>" : "";
    }

    private String formatAsPersianInterval(String value) {
        DateTimeInterval dateTimeInterval = DateTimeInterval.create(value, getDateFormat(), getUserLocale());
        // Both ends must be present; a half-filled interval gives an empty string rather than a
        // one-sided range.
        if (dateTimeInterval.isStartDateGiven() && dateTimeInterval.isEndDateGiven()) {
            return PersianCalendarRegEntryDef.convertToPersianDate(String.valueOf(dateTimeInterval.getStartDate()), withTimePicker)
                    + " - "
                    + PersianCalendarRegEntryDef.convertToPersianDate(String.valueOf(dateTimeInterval.getEndDate()), withTimePicker);
        } else {
            return "";
        }
    }

    @Override
    protected String asHtml(String value) {
        DateTimeInterval dateTimeInterval = DateTimeInterval.create(value, getDateFormat(), getUserLocale());
        // Each end gets its own input, suffixed _sd or _ed, followed by a picker icon whose
        // data-ref names that input. data-val carries the Persian date sequence for the picker,
        // while value holds the raw stored timestamp; both are empty when the field value is blank
        // or that end is missing.
        return  "<input " + getCssAsStyle(css) + " autocomplete=\"off\" aria-autocomplete=\"none\"  type=\"text\" id=\"i_" + name + "_sd\" name=\"" + name + "_sd\" style=\"max-width:" + ((!withTimePicker ? "160" : "200") + "px !important\" class=\"text large-field confiformpersiandate\" title=\"" + GeneralUtils.escapeXml(title) + "\" data-ti=\"" + withTimePicker + "\" data-pn=\"" + usePersianNumbers + "\" ") + " data-val=\"" + (StringUtils.isBlank(value) ? "" : PersianCalendarRegEntryDef.getAsPersianDateSequence(String.valueOf(dateTimeInterval.getStartDate() == null ? "" : dateTimeInterval.getStartDate()))) + "\" " + (value != null && !value.trim().isEmpty() ? " value=\"" + (dateTimeInterval.getStartDate() == null ? "" : dateTimeInterval.getStartDate()) + "\"" : "") + "/> "
                + "<span id=\"i_cal_" + name + "_sd\" title=\"select date and time for " + GeneralUtils.escapeXml(title) + "\" class=\"aui-icon cf-field-icon aui-icon-small cf_pcal_picker aui-iconfont-calendar cf-calendar"+ (withTimePicker ? "-time": "") +"\" data-ref=\""+ name + "_sd\" style=\"cursor:pointer\"></span>"
                + " - "
                + "<input " + getCssAsStyle(css) + " autocomplete=\"off\" aria-autocomplete=\"none\" type=\"text\" id=\"i_" + name + "_ed\" name=\"" + name + "_ed\" style=\"max-width:" + ((!withTimePicker ? "160" : "200") + "px !important\" class=\"text large-field confiformpersiandate\" title=\"" + GeneralUtils.escapeXml(title) + "\" data-ti=\"" + withTimePicker + "\" data-pn=\"" + usePersianNumbers + "\" " ) + " data-val=\"" + (StringUtils.isBlank(value) ? "" : PersianCalendarRegEntryDef.getAsPersianDateSequence(String.valueOf(dateTimeInterval.getEndDate() == null ? "" : dateTimeInterval.getEndDate()))) + "\" " + (value != null && !value.trim().isEmpty() ? " value=\"" + (dateTimeInterval.getEndDate() == null ? "" : dateTimeInterval.getEndDate()) + "\"" : "") + "/> "
                + "<span id=\"i_cal_" + name + "_ed\" title=\"select date and time for " + GeneralUtils.escapeXml(title) + "\" class=\"aui-icon cf-field-icon aui-icon-small cf_pcal_picker aui-iconfont-calendar cf-calendar"+ (withTimePicker ? "-time": "") +"\" data-ref=\""+ name + "_ed\" style=\"cursor:pointer\"></span>";


    }

    @Override
    public String getParameterValue(String key, Map parameters ) {
        // The form posts the two ends under separate keys, so a field named due arrives as due_sd
        // and due_ed.
        String startDateKey = key + "_sd";
        String endDateKey = key + "_ed";

        StringBuilder sb = new StringBuilder();
        if(parameters != null) {
            if (parameters.containsKey(startDateKey)) {
                String sd = ((String[]) parameters.get(startDateKey))[0];
                // Long.MIN_VALUE is the marker toNumeric returns for a date without three
                // dash-separated parts, and an end with that marker is left out.
                long t = toNumeric(sd, true).longValue();
                if (t != Long.MIN_VALUE) {
                    sb.append(t);
                }
            }

            if (parameters.containsKey(endDateKey)) {
                String ed = ((String[]) parameters.get(endDateKey))[0];
                long t = toNumeric(ed, true).longValue();
                if (t != Long.MIN_VALUE) {
                    // The result has the form start-end. With only an end key present it becomes
                    // -end, and with no keys at all it is empty.
                    sb.append("-").append(t);

                }
            } else if (parameters.containsKey(startDateKey)) {
                String sd = ((String[]) parameters.get(startDateKey))[0];
                long t = toNumeric(sd, true).longValue();
                if (t != Long.MIN_VALUE) {
                    // Without an end input, the end is derived from the start plus interval times
                    // 60,000 when interval is positive. An interval of 30 adds 1,800,000, so a
                    // start of 1700000000000 gives an end of 1700001800000. A zero or negative
                    // interval makes the end equal the start.
                    sb.append("-").append(t + (interval <= 0 ? 0L : interval * 1000L * 60L));
                }
            }
        }
        return sb.toString();
    }

    @Override
    public BigDecimal toNumeric(String value, boolean useServerLocale) {
        try {
            // Already-numeric strings pass straight through. A decimal such as 1.5 passes isNumber
            // but fails parseLong and lands in the catch block.
            if (NumberUtils.isNumber(value)) {
                return new BigDecimal(Long.parseLong(value));
            }
            // The date part comes before the first space and the optional time part after it.
            String[] dateAndTime = value.split(" ");
            String[] dateParts = dateAndTime[0].split("-");
            if(dateParts.length < 3){
                return new BigDecimal(Long.MIN_VALUE);
            }
            // The third dash-separated part is passed first and the first part last, so
            // "15-03-1402" builds the JalaliDate from 1402, 3 and 15.
            JalaliCalendar jalaliCalendar = new JalaliCalendar(new JalaliDate(Integer.parseInt(dateParts[2]),Integer.parseInt(dateParts[1]),Integer.parseInt(dateParts[0])));
            long unixTimestamp = jalaliCalendar.getTime().getTime();
            if(withTimePicker && dateAndTime.length > 1){
                // The time is added only when the time picker is enabled; otherwise anything after
                // the space is ignored.
                unixTimestamp += PersianCalendarRegEntryDef.convertTimeToTimestamp(dateAndTime[1]);
            }
            return new BigDecimal(unixTimestamp);
        } catch (Exception e) {
            // Any parsing failure, including non-numeric date parts, falls back to the general
            // timestamp parser using the user service context.
            return new BigDecimal(FilterMatcher.parseTimestamp(value, userServiceContext, false));
        }
    }

    @Override
    public boolean isValid(String value) {
        if(StringUtils.isNotBlank(value)) {
            DateTimeInterval dti = DateTimeInterval.create(value, getDateFormat(), getUserLocale());
            // A missing end is reported before a missing start, so when both are absent the end
            // message is the one produced.
            if (!dti.isEndDateGiven()) {
                getValidationMessage(value, "End date missing");
                return false;
            } else if (!dti.isStartDateGiven()) {
                getValidationMessage(value, "Start date missing");
                return false;
            } else if (dti.isEndDateGiven() && dti.isStartDateGiven() && dti.getStartDate() > dti.getEndDate()) {
                getValidationMessage(value, "Start date: " + PersianCalendarRegEntryDef.convertToPersianDate(String.valueOf(dti.getStartDate()), withTimePicker) + " must be before the End date: " + PersianCalendarRegEntryDef.convertToPersianDate(String.valueOf(dti.getEndDate()), withTimePicker));
                return false;
            }
            return dti.getEndDate() - dti.getStartDate() >= 0;
        }
        // A blank value is accepted here.
        return true;
    }

}
