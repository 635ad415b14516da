package com.fenvetra.ee.util;

/** The wall clock, in milliseconds. */
public final class TimeSource {

    private TimeSource() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
