/*
 * Converts timestamps, given as milliseconds or as strings of seconds with an optional fraction,
 * into formatted dates, day counts, year differences and past or same-day checks. The string
 * overloads share one parsing rule and fall back to 0, the epoch, when parsing fails. They then
 * hand off to the long overloads, which compare against the device clock in the default time zone.
 */
package com.dordezo.privatebrowser.app.util;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateConverter {
    public final static String DEFAULT_DATE_FORMAT = "dd.MM.yyyy";

    private DateConverter() {
    }

    public static String getDate(long time, final String dateFormat) {
        // A new formatter is built per call, since SimpleDateFormat is not thread-safe; month and
        // day names follow the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return sdf.format(cal.getTime());
    }

    public static String getDateDefault(final long time) {
        return getDate(time, DateConverter.DEFAULT_DATE_FORMAT);
    }

    public static String getDateDefault(String time) {
        long unixTime = 0;
        try {
            int index = time.indexOf(".");
            // "seconds.fraction": the first three fraction digits become milliseconds
            if (index > 0) {
                // Example: "1500000000.123456" becomes "1500000000" plus "123", which is
                // 1500000000123 ms. A fraction shorter than three digits throws
                // IndexOutOfBoundsException and leaves 0.
                unixTime = Long.valueOf(time.substring(0, index) + time.substring(index + 1, index + 4));
            } else {
                // Whole seconds are scaled to milliseconds; a leading dot (index 0) also lands
                // here and fails to parse.
                unixTime = Long.valueOf(time) * 1000;
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return getDate(unixTime, DEFAULT_DATE_FORMAT);
    }


    public static int yearBetween(final String time) {

        long unixTime = 0;
        try {
            if (!TextUtils.isEmpty(time)) {
                // Only the whole seconds are used; empty or unparsable input leaves 0, which gives
                // 1970 minus the current year.
                unixTime = (time.contains(".") ? Long.valueOf(time.substring(0, time.indexOf("."))) : Long.valueOf(time)) * 1000;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(unixTime);
        // Compares calendar years only, so a time one day into next year already gives 1, and past
        // years give negative values.
        return cal.get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Returns count of day between date from argument and current date
     *
     * @param fromDate count day from this day.
     * @return result days.
     */
    private static long daysBetween(Calendar fromDate, Calendar currentDate) {
        // Truncates toward zero: 47 hours gives 1, and a fromDate after currentDate gives a
        // negative count.
        return TimeUnit.MILLISECONDS.toDays(currentDate.getTimeInMillis() - fromDate.getTimeInMillis());
    }

    /**
     * Returns count of days from the current date until the date from argument, or 0 if it has passed
     *
     * @param millis count day until this date, in milliseconds.
     * @return result days.
     */
    public static long getDaysFromDate(long millis) {
        long diff = millis - System.currentTimeMillis();
        // Whole days are truncated, so 36 hours ahead returns 1, while 23 hours returns 0, the
        // same as a past date.
        return diff > 0 ? TimeUnit.MILLISECONDS.toDays(diff) : 0;
    }

    /**
     * Returns count of day between date from argument and current date
     *
     * @param time count day from this date.
     * @return result days.
     */
    public static long getDaysFromDate(String time) {
        long unixTime = 0;
        try {
            int index = time.indexOf(".");
            if (index > 0) {
                unixTime = Long.valueOf(time.substring(0, index) + time.substring(index + 1, index + 4));
            } else
                unixTime = Long.valueOf(time) * 1000;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            // The raw string is attached to the crash report before the exception is logged, so
            // the bad input can be seen.
            Crashlytics.setString("getDaysFromDate", time);
            Crashlytics.logException(e);
        }
        // On a parse failure unixTime stays 0, which lies in the past, so the result is 0.
        return getDaysFromDate(unixTime);
    }

    public static boolean isPast(long unixTime) {
        return unixTime < System.currentTimeMillis();
    }

    public static boolean isPast(final String time) {
        long unixTime = 0;
        try {
            int index = time.indexOf(".");
            if (index > 0) {
                unixTime = Long.valueOf(time.substring(0, index) + time.substring(index + 1, index + 4));
            } else {
                unixTime = Long.valueOf(time) * 1000;
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            Crashlytics.setString("getDaysFromDate", time);
            Crashlytics.logException(e);
        }
        // A parse failure leaves 0, so unparsable input counts as past.
        return isPast(unixTime);
    }

    public static boolean sameDay(long expTimeUnix, long currentTime) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(expTimeUnix);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(currentTime);
        return sameDay(cal1, cal2);
    }

    public static boolean sameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            return false;
        }

        // Checks for the same calendar day in the default time zone; two times a minute apart
        // across midnight count as different days.
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

}
