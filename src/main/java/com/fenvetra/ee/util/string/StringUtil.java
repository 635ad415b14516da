/*
 * Static forwards to StringUtils, plus two StringBuilder helpers.
 */
package com.fenvetra.ee.util.string;

/** String helpers; see {@link StringUtils} for the rules they follow. */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }

    public static boolean parseBoolean(String s, boolean dflt) {
        return StringUtils.parseBoolean(s, dflt);
    }

    public static long parseLong(String s) {
        return StringUtils.parseLong(s);
    }

    public static String[] split(String s) {
        return StringUtils.split(s);
    }

    /**
     * Searches the builder itself and returns -1 when the text is absent.
     */
    public static int indexOf(StringBuilder sb, String text) {
        return sb.indexOf(text);
    }

    /** The builder's first {@code length} characters. */
    public static String prefix(StringBuilder sb, int length) {
        // length must lie between 0 and the builder's length, or StringIndexOutOfBoundsException
        // is thrown.
        return sb.substring(0, length);
    }
}
