package com.fenvetra.ee.util;

/** The wall clock, in milliseconds. */
public final class TimeUtil {

    private TimeUtil() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long currentTime() {
        return currentTimeMillis();
    }
}
