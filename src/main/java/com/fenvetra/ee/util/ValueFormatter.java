package com.fenvetra.ee.util;

public final class ValueFormatter {

    private ValueFormatter() {
    }

    /** The value, or the fallback where the value is null. */
    public static String format(String value, String fallback) {
        return value != null ? value : fallback;
    }
}
