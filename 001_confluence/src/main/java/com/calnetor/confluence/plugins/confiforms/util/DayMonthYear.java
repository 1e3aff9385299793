/*
 * Represents the calendar day of one instant, read in a given time zone or the JVM default. It can
 * carry a duration in minutes and a full-day flag, and it formats start and end strings for
 * calendar output. Day, month and year are fixed at construction, while the formatted strings are
 * rebuilt from the stored calendar and zone on each call. Equality and hashing use only day, month
 * and year.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateUtils;

public class DayMonthYear implements Serializable {
    private final int day;
    private final int month;
    private final int year;
    private final boolean fullDay;

    private final Calendar calendar;
    private final int interval;
    private final TimeZone timeZone;

    public DayMonthYear(Date date, TimeZone timezone, int interval, boolean fullDay) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        // Setting the zone after setTime keeps the instant and recomputes the fields, so 23:30 UTC
        // read in a zone one hour ahead yields the next day.
        if (timezone != null) {
            cal.setTimeZone(timezone);
        }
        this.day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so January is 0, and the string builders add one.
        this.month = cal.get(Calendar.MONTH);
        this.year = cal.get(Calendar.YEAR);
        this.calendar = cal;
        this.interval = interval;
        this.fullDay = fullDay;
        this.timeZone = timezone;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public boolean isAllday() {
        // A nonzero interval still counts as all day when adding it leaves the formatted start and
        // end equal. hasInterval ignores fullDay, so a full-day entry can report an interval too.
        return fullDay || interval == 0 || getDayMonthYearAndTimeForCalendar().equals(getEndDayMonthYearAndTimeForCalendar());
    }

    public boolean hasInterval() {
        return interval != 0 && !getDayMonthYearAndTimeForCalendar().equals(getEndDayMonthYearAndTimeForCalendar());
    }

    public String getDayMonthYear() {
        // Zero-pads day and month into ddMMyyyy, so day 5, month 0 and year 2024 give "05012024".
        return (day < 10 ? "0" : "") + day + (month < 9 ? "0" : "") + (month + 1) + year;
    }

    public String getDayMonthYearForCalendar() {
        return year + "-" + (month < 9 ? "0" : "") + (month + 1) + "-" + (day < 10 ? "0" : "") + day;
    }

    public String getEventStartDate() {
        return getFormatter("ddMMyyyy").format(calendar.getTime());
    }
    
    private SimpleDateFormat getFormatter(String p) {
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat(p);
    	if (timeZone != null) {
    		simpleDateFormat.setTimeZone(timeZone);
    	}
    	return simpleDateFormat;
    }

    public String getDayMonthYearAndTimeForCalendar() {
        return getFormatter("yyyy-MM-dd'T'HH:mm:ss").format(calendar.getTime());
    }

    public String getDayMonthYearAndTimeForCalendarNoTime() {
        return getFormatter( "yyyy-MM-dd").format(calendar.getTime());
    }

    public String getEndDayMonthYearAndTimeForCalendarNoTime() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(calendar.getTime());
        cal.add(Calendar.MINUTE, interval);
        return getFormatter( "yyyy-MM-dd").format(cal.getTime());
    }


    public String getEndDayMonthYearAndTimeForCalendar() {
        // The end is the start plus interval minutes, formatted in the same zone, so a 90-minute
        // interval from 10:00 ends at 11:30:00.
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(calendar.getTime());
        cal.add(Calendar.MINUTE, interval);
        return getFormatter( "yyyy-MM-dd'T'HH:mm:ss").format(cal.getTime());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DayMonthYear that = (DayMonthYear) o;

        // Entries on the same date with different times, zones or intervals are equal, so a Set
        // keeps only one of them per day.
        return day == that.day && month == that.month && year == that.year;
    }

    @Override
    public int hashCode() {
        int result = day;
        result = 31 * result + month;
        result = 31 * result + year;
        return result;
    }

    @Override
    public String toString() {
        return "DayMonthYear{" +
                "day=" + day +
                ", month=" + month +
                ", year=" + year +
                '}';
    }

    public boolean isToday() {
        // DateUtils.isSameDay uses the JVM default zone, not the stored timeZone, so near midnight
        // this can disagree with getDay.
        return DateUtils.isSameDay(calendar.getTime(), new Date());
    }

    public boolean isSame(Date onDate) {
        return DateUtils.isSameDay(calendar.getTime(), onDate);
    }

    public DayMonthYear toUserTimeZone(UserServiceContext userServiceContext) {
        // Rebuilds the entry for the same instant in the user's zone, keeping interval and
        // fullDay, so day, month and year may change.
        return new DayMonthYear(calendar.getTime(), userServiceContext.getUserTimeZone(), interval, fullDay);
    }

    public Date getDate() {
        return calendar.getTime();
    }
}
