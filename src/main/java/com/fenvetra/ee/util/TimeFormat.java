package com.fenvetra.ee.util;

public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(long millis) {
        return TimeFormatter.format(millis);
    }
}
