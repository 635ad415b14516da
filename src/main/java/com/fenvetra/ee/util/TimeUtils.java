package com.fenvetra.ee.util;

/** The wall clock, in milliseconds. */
public final class TimeUtils {

    private TimeUtils() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
