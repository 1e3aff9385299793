package com.ixnolin.tools.jalali;

/**
 * A day of the Persian (Jalali) calendar, with the time of day it was read at; months run 1 to 12.
 */
public class JalaliDate {
    private final int year;
    private final int month;
    private final int day;
    private int hour;
    private int minute;

    public JalaliDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Only this constructor sets the time; a date from the public one formats with " 00:00".
     */
    JalaliDate(int year, int month, int day, int hour, int minute) {
        this(year, month, day);
        this.hour = hour;
        this.minute = minute;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /**
     * "day-month-year", and " hours:minutes" with the time: the form the date fields read back.
     */
    public String formatDate(boolean withTime) {
        // Zero-padded and day first: 1 Farvardin 1403 at 10:05 gives "01-01-1403 10:05".
        String date = String.format("%02d-%02d-%04d", day, month, year);
        return withTime ? date + String.format(" %02d:%02d", hour, minute) : date;
    }
}
