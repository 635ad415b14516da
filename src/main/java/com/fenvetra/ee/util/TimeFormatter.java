/*
 * Formats with a new SimpleDateFormat on each call, since that class is not thread-safe. Both
 * formatting and calendar arithmetic use the default time zone.
 */
package com.fenvetra.ee.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Formatting and arithmetic of the agent's millisecond times. */
public final class TimeFormatter {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String TIMESTAMP = "yyyy-MM-dd HH:mm:ss.SSS";

    private TimeFormatter() {
    }

    /**
     * Same as formatTimestamp, milliseconds included.
     */
    public static String format(long millis) {
        return formatTimestamp(millis);
    }

    public static String formatTimestamp(long millis) {
        return new SimpleDateFormat(TIMESTAMP).format(new Date(millis));
    }

    public static String formatDateTime(long millis) {
        return new SimpleDateFormat(DATE_TIME).format(new Date(millis));
    }

    public static int getMinuteOfHour(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // A value from 0 to 59 in the default time zone.
        return c.get(Calendar.MINUTE);
    }

    /** The time with its minute set to {@code minute} and its seconds and milliseconds cleared. */
    public static long atMinute(long millis, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // The hour and day are kept: minute 30 applied to 10:47:12.345 gives 10:30:00.000 of the
        // same hour, which is earlier than the input.
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Nanoseconds as milliseconds. */
    public static long normalize(long nanos) {
        // Truncates toward zero, so 1,999,999 ns gives 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    public static long toMillis(long nanos) {
        return normalize(nanos);
    }
}
