/*
 * Classifies a date as today or yesterday by stepping a calendar back from now one day at a time
 * and comparing year and day-of-year, so the time of day never matters.
 */
package com.android.control.tool;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static boolean isToday(Date date) {
        return daysBefore(date) == 0;
    }

    public static boolean isYesterday(Date date) {
        return daysBefore(date) == 1;
    }

    /** Whole calendar days from date to today (0 = today), or -1 when date is not in the last two days. */
    private static int daysBefore(Date date) {
        Calendar day = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // Only now (i = 0) and one day back (i = 1) are tried, so a date two days ago and any
        // future date both give -1.
        for (int i = 0; i < 2; i++) {
            if (day.get(Calendar.YEAR) == then.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
                return i;
            }
            day.add(Calendar.DAY_OF_YEAR, -1);
        }
        return -1;
    }
}
