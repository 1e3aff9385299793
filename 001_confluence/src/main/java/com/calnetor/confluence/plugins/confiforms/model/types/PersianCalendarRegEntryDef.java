/*
 * Handles a Jalali-calendar date field whose stored value is epoch milliseconds. asHtml renders a
 * text input holding the raw timestamp, with data attributes for client script (timestamp,
 * formatted Jalali date, time-picker and Persian-digit flags) and a calendar icon. toNumeric turns
 * either a numeric timestamp or a "day-month-year [hh:mm]" Jalali string into milliseconds and
 * falls back to FilterMatcher.parseTimestamp; convertToPersianDate goes the other way.
 * getParameterValue normalizes a submitted request parameter to a timestamp string.
 * toPersianIntervalRegEntryDef copies this configuration and the inherited services into an
 * interval field.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.ixnolin.tools.jalali.JalaliCalendar;
import com.ixnolin.tools.jalali.JalaliDate;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class PersianCalendarRegEntryDef extends TimestampTextRegEntryDef {

	/**
	 * Controls both whether formatted output includes the time and whether toNumeric adds a parsed
	 * "hh:mm" part.
	 */
	private boolean withTimePicker;
	/**
	 * Used here only for the data-pn attribute read by the client-side picker.
	 */
	private boolean usePersianNumbers;

	public PersianCalendarRegEntryDef(String name, String title, String description, String placeholder,
			boolean required, String css, String validation, String validationMessage, boolean strictValidation,
			Restrictions restrictions) {
		super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation,
				restrictions);

	}

	public void setWithTimePicker(boolean withTimePicker) {
		this.withTimePicker = withTimePicker;
	}

	public void setUsePersianNumbers(boolean usePersianNumbers) {
		this.usePersianNumbers = usePersianNumbers;
	}

	public boolean isWithTimePicker() {
		return withTimePicker;
	}

	public boolean isUsePersianNumbers() {
		return usePersianNumbers;
	}

	protected String asHtml(String value) {
		return "<input " + getCssAsStyle(css) + " type=\"text\" id=\"i_" + name + "\" name=\"" + name
				+ "\" autocomplete=\"off\"" + " aria-autocomplete=\"none\""
				+ " style=\"max-width:160px !important\" class=\"text large-field confiformpersiandate "
				+ getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\"" + " data-ti=\"" + withTimePicker + "\""
				+ " data-pn=\"" + usePersianNumbers + "\"" + "  data-date=\"" + getAsPersianDateSequence(value) + "\""
				+ "  data-date-formatted=\"" + convertToPersianDate(value, withTimePicker) + "\" "
				+ (value != null && !value.trim().isEmpty() ? " value=\"" + value + "\"" : "") + "/>" + " <span id=\"i_"
				+ "cal_" + name + "\" title=\"select date for " + GeneralUtils.escapeXml(title)
				+ "\" class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-calendar cf-calendar"
				+ (withTimePicker ? "-time" : "") + " cf_cal_picker\"" + " data-ref=\"" + name + "\""
				+ "  style=\"cursor:pointer\">" + "</span>";
	}

	public static String getAsPersianDateSequence(String value) {

		// Blank and "0" both mean "no date"; any other non-numeric text makes Long.valueOf throw.
		if (StringUtils.isBlank(value) || "0".equals(value)) {
			return "";
		}

		// Parsing and reprinting normalizes the number, for example "007" becomes "7".
		return String.valueOf(Long.valueOf(value));
	}

	public String getType() {
		return "persiandate";
	}
 

	public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
		return value == null || value.trim().length() == 0 ? ""
				: "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name
						+ "\">" + GeneralUtils.escapeXml(convertToPersianDate(value, withTimePicker)) + "</span>";

	}

	public String getParameterValue(String key, Map parameters) {

		// Request parameters are String arrays and only the first element is used; a missing key
		// leads to "".
		String value = parameters != null && parameters.containsKey(key)
				? String.valueOf(((String[]) parameters.get(key))[0])
				: null;

		// Long.MIN_VALUE marks both a blank value and the failure sentinel from toNumeric, for
		// example a date with fewer than three parts, and both produce "".
		long l = StringUtils.isBlank(value) ? Long.MIN_VALUE
				: toNumeric(value).longValue();

		return StringUtils.isBlank(value) || l == Long.MIN_VALUE ? "" : String.valueOf(l);
	}

	public BigDecimal toNumeric(String value, boolean useServerLocale) {
		// Blank maps to zero; everything else goes to the single-argument overload.
		return StringUtils.isBlank(value) ? BigDecimal.ZERO : toNumeric(value);
	}

	// Accepts a raw timestamp or a Jalali date as "day-month-year [hh:mm]"
	public BigDecimal toNumeric(String value) {
		try {
			// Numeric text is taken as milliseconds; a decimal such as "1.5" passes this check but
			// makes Long.valueOf throw, which leads to the parseTimestamp fallback.
			if (NumberUtils.isNumber(value)) {
				return new BigDecimal(Long.valueOf(value));
			}
			String[] dateAndTime = value.split(" ");
			// Parts are in day-month-year order, so "15-3-1402" passes 1402, 3 and 15 in that
			// order to JalaliDate.
			String[] dateParts = dateAndTime[0].split("-");
			if (dateParts.length < 3) {
				return new BigDecimal(Long.MIN_VALUE);
			}
			JalaliCalendar jalaliCalendar = new JalaliCalendar(
					new JalaliDate(Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[0])));

			long unixTimestamp = jalaliCalendar.getTime().getTime();

			// For example, "15-3-1402 14:30" adds (14*3600 + 30*60)*1000 = 52,200,000 ms, but only
			// when the time picker is enabled.
			if (withTimePicker && dateAndTime.length > 1) {
				unixTimestamp += convertTimeToTimestamp(dateAndTime[1]);
			}

			return new BigDecimal(unixTimestamp);
		} catch (Exception e) {
			// Any parse failure, such as a non-integer date part, is handed to FilterMatcher with
			// the user service context.
			return new BigDecimal( FilterMatcher
					.parseTimestamp(value, userServiceContext, false));
		}
	}

	public static long convertTimeToTimestamp(String hoursAndMinutes) {
		if (StringUtils.isNotBlank(hoursAndMinutes)) {
			try {
				String[] hourAndMin = hoursAndMinutes.split(":");
				// For example, "9:05" gives (32400 + 300)*1000 = 32,700,000 ms; a missing minute
				// part or non-numeric text gives 0.
				return (Integer.parseInt(hourAndMin[0]) * 60L * 60L + Integer.parseInt(hourAndMin[1]) * 60L) * 1000L;
			} catch (Exception e) {
				return 0;
			}

		}
		return 0;
	}

	private static String getHoursAnMins(Calendar c) {
		// Pads minutes to two digits but not hours: 9 hours and 5 minutes becomes "9:05".
		return c.get(Calendar.HOUR_OF_DAY) + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" : "")
				+ c.get(Calendar.MINUTE);
	}

	public static String convertToPersianDate(String value) {
		return convertToPersianDate(value, false);
	}

	public static String convertToPersianDate(String value, boolean withTime) {
		if (StringUtils.isBlank(value) || "0".equals(value)) {
			return "";
		}

		// Uses the JVM default time zone; value must be a long millisecond string, or
		// Long.parseLong throws to the caller.
		Calendar c = GregorianCalendar.getInstance();

		c.setTimeInMillis(Long.parseLong(value));

		JalaliCalendar jalaliCalendar = new JalaliCalendar(c);

		return jalaliCalendar.getJalaliDate().formatDate(withTime);
	}

	public PersianIntervalRegEntryDef toPersianIntervalRegEntryDef() {
		PersianIntervalRegEntryDef persianIntervalRegEntryDef = new PersianIntervalRegEntryDef(name, title,
				description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
		// These inherited fields are copied so the interval field formats dates and resolves the
		// user time zone the same way as this field.
		persianIntervalRegEntryDef.formatSettingsManager = formatSettingsManager;
		persianIntervalRegEntryDef.localeManager = localeManager;
		persianIntervalRegEntryDef. userServiceContext =  userServiceContext;
		persianIntervalRegEntryDef. inUserTimeZone = inUserTimeZone;

		return persianIntervalRegEntryDef;
	}
}
