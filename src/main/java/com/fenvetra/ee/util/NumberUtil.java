package com.fenvetra.ee.util;

public final class NumberUtil {

    private NumberUtil() {
    }

    /** The value, or 0 for null. */
    public static Long toLong(Long value) {
        return value == null ? Long.valueOf(0L) : value;
    }
}
