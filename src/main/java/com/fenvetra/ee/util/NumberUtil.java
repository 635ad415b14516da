/*
 * Maps a null boxed long to zero, and offers identity functions over enum constants that return
 * their argument unchanged, null included.
 */
package com.fenvetra.ee.util;

public final class NumberUtil {

    private NumberUtil() {
    }

    /** The value, or 0 for null. */
    public static Long toLong(Long value) {
        return value == null ? Long.valueOf(0L) : value;
    }

    /** The constant itself, as the key the maps of its enum are keyed by. */
    public static <E extends Enum<E>> E normalize(E value) {
        return value;
    }

    public static <E extends Enum<E>> E normalizeKey(E value) {
        return value;
    }
}
