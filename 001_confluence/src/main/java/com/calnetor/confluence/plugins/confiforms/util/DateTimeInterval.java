/*
 * Parses a "start-end" string in which each side is either a millisecond number or a date in the
 * given pattern. From it the class derives formatted dates, durations, day lists and same-day
 * checks. Nothing is cached, so every getter re-parses value through getIntervalPart. The offset
 * is subtracted only before formatting, and timezoneCode changes only the formatted text and the
 * day list.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateUtils;

public class DateTimeInterval {
	private final String value;
	private final String dateFormatPattern;
	private final Locale locale;
	private String timezoneCode;
	private long offset;
	
	private DateTimeInterval(String value, String dateFormatPattern, Locale locale) {
		this.value = value;
		this.dateFormatPattern = dateFormatPattern;
		this.locale = locale;
		
	}
	
	public static DateTimeInterval create(String value, String dateFormatPattern, Locale locale) {
		DateTimeInterval dateTimeInterval = new DateTimeInterval(value, dateFormatPattern, locale);
		// Runs a full parse and format once, so a value that cannot be parsed throws from create;
		// the returned text is discarded.
		dateTimeInterval.getAsPeriodFormatted();
		return dateTimeInterval;
	}
	
	public String getStartDateFormatted() {
		Long startDate = getStartDate();
		return startDate != null ? getDateFormatted(startDate) : "";
	}
	
	public String getEndDateFormatted() {
		Long endDate = getEndDate();
		return endDate != null ? getDateFormatted(endDate) : "";
	}
	
	public Long getStartDate() {
		return getIntervalPart(true);
	}
	
	public Long getEndDate() {
		return getIntervalPart(false);
	}
	
	private Long getIntervalPart(boolean isStart) {
		if (StringUtils.isNotBlank(value)) {
			String[] startAndEnd = null;
			// With more than one hyphen, the value is cut by position. The first pattern-length
			// characters form the start, and everything after the next character forms the end.
			// For pattern "yyyy-MM-dd", "2024-01-05-2024-01-09" gives "2024-01-05" and
			// "2024-01-09".
			if (StringUtils.countMatches(value, "-") > 1 && value.length() > dateFormatPattern.length() + 1) {
				startAndEnd = new String[] {value.substring(0, dateFormatPattern.length()), value.substring(dateFormatPattern.length() + 1)};
			} else {
				// A plain split handles the rest: "100-200" gives start 100 and end 200, "-200"
				// gives no start and end 200, and a value with no hyphen is a start with no end.
				startAndEnd = value.split("-");
			}
			if (startAndEnd.length == 2) {
				String v = startAndEnd[isStart ? 0 : 1].trim();
				return StringUtils.isNotBlank(v) ? Long.valueOf(NumberUtils.isNumber(v) ? Long.parseLong(v) : GeneralUtils.parseDateToTimestamp(v, dateFormatPattern, locale)) : null;
			} else if (startAndEnd.length == 1) {
				return isStart ? Long.valueOf(NumberUtils.isNumber(value) ? Long.parseLong(value) : GeneralUtils.parseDateToTimestamp(value, dateFormatPattern, locale)) : null;
			}
		}
		return null;
	}
	
	public int getInterval() {
		if (isStartDateGiven() && isEndDateGiven()) {
			// Gives the minutes between start and end, rounded half up, so a span of 90000 ms is
			// 1.5 minutes and returns 2.
			return new BigDecimal(getEndDate() - getStartDate()).divide(new BigDecimal(60000), 0, BigDecimal.ROUND_HALF_UP).intValue();
		} else {
			return 0;
		}
	}
	
	public String getAsPeriodFormatted() {
		StringBuilder sb = new StringBuilder();
		if (isStartDateGiven() && isEndDateGiven()) {
			Long startDate = getStartDate();
			Long endDate = getEndDate();
			// Parts at or before the epoch are left out. With both parts positive the text reads
			// "start - end"; with only the end it begins with a space.
			if (startDate > 0) {
				sb.append(getDateFormatted(startDate));
			}
			if (endDate > 0) {
				if (sb.length() > 0) {
					sb.append(" -");
				}
				sb.append(" ").append(getDateFormatted(endDate));
			}
		}
		return sb.toString();
	}
	
	private String getDateFormatted(Long date) {
		if (date == null) {
			return "";
		} else {
			// Without a zone the JVM default is used, and unknown zone ids fall back to GMT, as
			// TimeZone.getTimeZone does. The offset is subtracted here, the opposite direction to
			// DateHolder, which adds its offset.
			SimpleDateFormat sdf = locale == null ? new SimpleDateFormat(getDateTimeFormat()) : new SimpleDateFormat(getDateTimeFormat(), locale);
			if (StringUtils.isNotBlank(timezoneCode)) {
				sdf.setTimeZone(TimeZone.getTimeZone(timezoneCode));
			}
			return sdf.format(new Date(date - offset));
		}
	}
	
	private String getDateTimeFormat() {
		return dateFormatPattern != null ? dateFormatPattern : "yyyy-MM-dd hh:mm";
	}
	
	@Override
	public String toString() {
		return value;
	}
	
	public static boolean isConvertable(String value, Locale locale) {
		try {
			DateTimeInterval dateTimeInterval = new DateTimeInterval(value, null, locale);
			// The test is on rounded minutes, so an end up to 29999 ms before the start rounds to
			// 0 and still passes.
			return dateTimeInterval.isStartDateGiven() && dateTimeInterval.isEndDateGiven() && dateTimeInterval.getInterval() >= 0;
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean isEndDateGiven() {
		return getEndDate() != null;
	}

	public boolean isStartDateGiven() {
		return getStartDate() != null;
	}
	
	public List<DayMonthYear> getDatesArray() {
		List<DayMonthYear> dates = new ArrayList<DayMonthYear>();
		Long startDate = getStartDate();
		Long endDate = getEndDate();
		// Emits one full-day entry per 24-hour step from the start up to and including the end,
		// capped at 1825 entries. Midnight of day 1 to midnight of day 3 gives three entries, and
		// a zero-length interval gives an empty list.
		if (isEndDateGiven() && isStartDateGiven() && endDate > startDate) {
			while (startDate <= endDate && dates.size() < 1825) {
				dates.add(new DayMonthYear(new Date(startDate),  StringUtils.isBlank(timezoneCode) ? null : TimeZone.getTimeZone(timezoneCode), 0, true));
				startDate += TimeUnit.DAYS.toMillis(1);
			}
		}
		return dates;
	}

	public boolean isWithTime() {
		// Both instants are formatted in the JVM default zone, ignoring offset and timezoneCode. A
		// Long is accepted because DateFormat formats any Number as milliseconds, but a missing
		// part makes format throw.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		return !sdf.format(getStartDate()).equals("00:00:00") || !sdf.format(getEndDate()).equals("00:00:00");
	}

	public boolean isSameDay() {
		// The comparison uses the JVM default time zone, not timezoneCode.
		return isStartDateGiven() && isEndDateGiven() && DateUtils.isSameDay(new Date(getStartDate()), new Date(getEndDate()));
	}
	
	public void setTimezoneCode(String timezoneCode) {
		this.timezoneCode = timezoneCode;
	}
	
	public DateTimeInterval setOffset(long offset) {
		this.offset = offset;
		return this;
	}
	
	public long getPeriodInMilliseconds() {
		if (isStartDateGiven() && isEndDateGiven()) {
			return getEndDate() - getStartDate();
		} else {
			return 0;
		}
	}
	
	public long getPeriodInSeconds() {
		// TimeUnit conversions truncate, so a 90-minute span gives 1 hour and 0 days.
		return TimeUnit.MILLISECONDS.toSeconds(getPeriodInMilliseconds());
	}
	
	public long getPeriodInMinutes() {
		return TimeUnit.MILLISECONDS.toMinutes(getPeriodInMilliseconds());
	}
	
	public long getPeriodInHours() {
		return TimeUnit.MILLISECONDS.toHours(getPeriodInMilliseconds());
	}
	
	public long getPeriodInDays() {
		return TimeUnit.MILLISECONDS.toDays(getPeriodInMilliseconds());
	}
	
	public long getPeriodInWorkDays() {
		return GeneralUtils.getPeriodInWorkDays(getStartDate(), getEndDate());
	}
	
	public long getPeriodInWorkDays(String holidaysCSV) {
		// Work-day counting is done by GeneralUtils; a blank holiday list uses the overload
		// without holidays.
		return StringUtils.isBlank(holidaysCSV) ? GeneralUtils.getPeriodInWorkDays(getStartDate(), getEndDate())
			: GeneralUtils.getPeriodInWorkDays(getStartDate(), getEndDate(), holidaysCSV);
	}
}
