/*
 * Checks the conversion both ways on fixed days around 1 Farvardin. Each side is formatted as a
 * string, so one assertEquals compares date and time together.
 */
package com.ixnolin.tools.jalali;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.jupiter.api.Test;

class JalaliCalendarTest {

    private static String toJalali(int year, int month, int day) {
        // The Calendar is built at 10:05, so the Jalali side shows the hour and minute carried
        // over from it.
        return new JalaliCalendar(new GregorianCalendar(year, month - 1, day, 10, 5)).getJalaliDate().formatDate(true);
    }

    private static String toGregorian(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // A JalaliDate from the public constructor has no time, and the calendar is set to
        // midnight, hence 00:00 in each expectation.
        c.setTime(new JalaliCalendar(new JalaliDate(year, month, day)).getTime());
        return String.format("%04d-%02d-%02d %02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    void knownDayBothWays() {
        assertEquals("01-01-1403 10:05", toJalali(2024, 3, 20));
        assertEquals("2024-03-20 00:00", toGregorian(1403, 1, 1));
    }

    @Test
    void acrossTheLeapYearEnd() {
        // 1403 is a leap year: Esfand has 30 days, and 1404 starts a day later in March.
        assertEquals("30-12-1403 10:05", toJalali(2025, 3, 20));
        assertEquals("2025-03-21 00:00", toGregorian(1404, 1, 1));
        assertEquals("2025-03-20 00:00", toGregorian(1403, 12, 30));
        // This is a day late in the year, past the 186 days of the 31-day months.
        assertEquals("10-10-1402 10:05", toJalali(2023, 12, 31));
    }
}
