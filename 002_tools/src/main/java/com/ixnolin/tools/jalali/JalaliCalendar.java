/*
 * Converts days between the Gregorian and Jalali calendars through java.time epoch days. yearInfo
 * places 1 Farvardin of a Jalali year on a March day of its Gregorian year. toEpochDay counts
 * forward from that day by month lengths, and fromGregorian measures a Gregorian day against it.
 */
package com.ixnolin.tools.jalali;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Converts between Gregorian and Jalali days, with the leap rule of the 33-year cycles and their breaks.
 */
public class JalaliCalendar {
    /** Jalali years where the leap cycle breaks. */
    private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635, 2060, 2097,
            2192, 2262, 2324, 2394, 2456, 3178};

    private final Calendar calendar;
    private final JalaliDate jalaliDate;

    /** The Jalali day at midnight of the default time zone. */
    public JalaliCalendar(JalaliDate jalaliDate) {
        this.jalaliDate = jalaliDate;
        LocalDate gregorian = LocalDate.ofEpochDay(toEpochDay(jalaliDate.getYear(), jalaliDate.getMonth(), jalaliDate.getDay()));
        this.calendar = new GregorianCalendar(gregorian.getYear(), gregorian.getMonthValue() - 1, gregorian.getDayOfMonth());
    }

    public JalaliCalendar(Calendar calendar) {
        this.calendar = calendar;
        // The date is read in the calendar's own time zone, and MONTH is zero-based. The same
        // Calendar object is kept and answers getTime.
        LocalDate gregorian = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        int[] ymd = fromGregorian(gregorian);
        this.jalaliDate = new JalaliDate(ymd[0], ymd[1], ymd[2], calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public Date getTime() {
        return calendar.getTime();
    }

    public JalaliDate getJalaliDate() {
        return jalaliDate;
    }

    /** {leap, gregorian year, March day of 1 Farvardin}; leap is the years since the last leap year (0 = leap). */
    private static int[] yearInfo(int jy) {
        int gy = jy + 621;
        int leapJ = -14;
        int jp = BREAKS[0];
        int jump = 0;
        // Adds 8 leap years for each whole 33 years of a segment, plus one for each 4 years left
        // over. It stops with jp at the last break not above jy and, when a later break exists,
        // with jump as the length of jy's segment.
        for (int i = 1; i < BREAKS.length; i++) {
            int jm = BREAKS[i];
            jump = jm - jp;
            if (jy < jm) {
                break;
            }
            leapJ += Math.floorDiv(jump, 33) * 8 + Math.floorDiv(Math.floorMod(jump, 33), 4);
            jp = jm;
        }
        int n = jy - jp;
        leapJ += Math.floorDiv(n, 33) * 8 + Math.floorDiv(Math.floorMod(n, 33) + 3, 4);
        if (Math.floorMod(jump, 33) == 4 && jump - n == 4) {
            leapJ += 1;
        }
        int leapG = Math.floorDiv(gy, 4) - Math.floorDiv((Math.floorDiv(gy, 100) + 1) * 3, 4) - 150;
        // For 1403 this gives 20, so 1 Farvardin falls on 2024-03-20, as the tests expect.
        int march = 20 + leapJ - leapG;
        if (jump - n < 6) {
            n = n - jump + Math.floorDiv(jump + 4, 33) * 33;
        }
        int leap = Math.floorMod(Math.floorMod(n + 1, 33) - 1, 4);
        if (leap == -1) {
            leap = 4;
        }
        return new int[] {leap, gy, march};
    }

    private static long toEpochDay(int jy, int jm, int jd) {
        int[] info = yearInfo(jy);
        long firstDay = LocalDate.of(info[1], 3, info[2]).toEpochDay();
        // From month 7 on, jm/7 is 1 and jm-7 takes off a day for each 30-day month before jm. For
        // 1403-12-30 this gives 11*31-5+29 = 365 days after 2024-03-20.
        return firstDay + (jm - 1) * 31L - (jm / 7) * (jm - 7) + jd - 1;
    }

    private static int[] fromGregorian(LocalDate gregorian) {
        int jy = gregorian.getYear() - 621;
        int[] info = yearInfo(jy);
        long k = gregorian.toEpochDay() - LocalDate.of(info[1], 3, info[2]).toEpochDay();
        // The first 186 days fill six 31-day months. 2023-12-31 is day 285 of 1402, which is 99
        // days past 1 Mehr, so it gives 10-10-1402.
        if (k >= 0) {
            if (k <= 185) {
                return new int[] {jy, 1 + (int) (k / 31), (int) (k % 31) + 1};
            }
            k -= 186;
        } else {
            // The day falls in the year before. 179 days run from that year's 1 Mehr to the end of
            // a 29-day Esfand, with one more when info[0] is 1 for a 30-day Esfand. So 2025-03-20
            // (k=-1) gives 30-12-1403.
            jy -= 1;
            k += 179;
            if (info[0] == 1) {
                k += 1;
            }
        }
        return new int[] {jy, 7 + (int) (k / 30), (int) (k % 30) + 1};
    }
}
