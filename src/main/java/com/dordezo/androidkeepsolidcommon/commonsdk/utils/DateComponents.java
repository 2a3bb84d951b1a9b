/*
 * Splits a duration in seconds into totals (minutes, hours, days) and calendar-based parts (years,
 * months, leftover days, hours, minutes, seconds). Years and months are found by stepping a
 * Calendar forward from today, so the same input can give different parts on different dates.
 * countYearsLeftPart must run before countMonthLeftPart, because both consume the shared daysLeft.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

import java.util.Calendar;
import java.util.Date;

public class DateComponents {

    private static final String LOG_TAG = DateComponents.class.getSimpleName();

    private long initialTime = 0;

    private int mYears = 0;
    private int mMonths = 0;
    private int mDays = 0;
    private int mHours = 0;
    private int mMinutes = 0;
    private long mSeconds = 0;

    private long mMonthPart = 0;
    private long mDayPart = 0;
    private long mHourPart = 0;
    private long mMinutePart = 0;
    private long mSecondPart = 0;

    private int daysLeft;

    public DateComponents(long initialTime) {
        this.initialTime = initialTime;

        mSeconds = this.initialTime;

        // These are totals, not remainders: 90061 seconds gives 1501 minutes, 25 hours and 1 day.
        // The cast assumes the minute count fits an int.
        mMinutes = (int) (mSeconds / 60);
        mHours = mMinutes / 60;
        mDays = mHours / 24;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        daysLeft = mDays;
        mYears = countYearsLeftPart(calendar);

        mMonthPart = countMonthLeftPart(calendar);
        // months() counts each year as twelve months and adds the month part. The day part is
        // whatever remains in daysLeft.
        mMonths = mYears * 12 + (int) mMonthPart;

        mDayPart = daysLeft;

        // Remainders from the totals: for 90061 seconds, 25 - 24 = 1 hour, 1501 - 1500 = 1 minute
        // and 90061 - 90060 = 1 second.
        mHourPart = mHours - mDays * 24;
        mMinutePart = mMinutes - mHours * 60;
        mSecondPart = mSeconds - mMinutes * 60;
    }

    public int years() {
        return mYears;
    }

    public int months() {
        return mMonths;
    }

    public int days() {
        return mDays;
    }

    public int hours() {
        return mHours;
    }

    public int minutes() {
        return mMinutes;
    }

    public long seconds() {
        return mSeconds;
    }

    public long yearMonthPart() {
        return mMonthPart;
    }

    public long monthsDayPart() {
        return mDayPart;
    }

    public long daysHourPart() {
        return mHourPart;
    }

    public long hourMinutePart() {
        return mMinutePart;
    }

    public long minuteSecondPart() {
        return mSecondPart;
    }

    /**
     * Subtracts the length of the calendar's year, 365 or 366, and moves the calendar one year
     * forward each time. With 400 days in a 365-day year, 400 becomes 35 and one year is counted.
     * A count exactly equal to the year length passes the first check but not the loop, so 365
     * days gives zero years.
     */
    private int countYearsLeftPart(Calendar calendar) {
        int i = 0;

        if (daysLeft < calendar.getActualMaximum(Calendar.DAY_OF_YEAR)) {
            return i;
        }

        int currentMaxDays = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);

        while (daysLeft > currentMaxDays) {
            daysLeft -= currentMaxDays;

            calendar.add(Calendar.YEAR, 1);

            currentMaxDays = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);

            i++;
        }

        return i;
    }

    /**
     * Same stepping with month lengths, starting from the month the year step left the calendar
     * in: 35 days against a 31-day month leaves 4 days and one month.
     */
    private int countMonthLeftPart(Calendar calendar) {
        int i = 0;

        if (daysLeft < calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return i;
        }

        int currentMaxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        while (daysLeft > currentMaxDays) {
            daysLeft -= currentMaxDays;

            calendar.add(Calendar.MONTH, 1);

            currentMaxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            i++;
        }

        return i;
    }
}
