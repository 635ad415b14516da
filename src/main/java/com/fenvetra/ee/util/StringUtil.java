package com.fenvetra.ee.util;

public final class StringUtil {

    private StringUtil() {
    }

    /** The first constant's string form, or the second's where the first is null. */
    public static <E extends Enum<E>> String safeToString(E value, E dflt) {
        return EnumUtil.toStringOf(value, dflt);
    }
}
