package com.fenvetra.ee.util.string;

import java.util.Arrays;
import java.util.List;

/** String helpers; see {@link StringUtils} for the rules they follow. */
public final class StringHelper {

    private StringHelper() {
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }

    public static String normalize(String s) {
        return StringUtils.normalize(s);
    }

    public static int parseInt(String s, int dflt) {
        return StringUtils.parseInt(s, dflt);
    }

    public static String join(String[] items) {
        return StringUtils.join(items);
    }

    public static String arrayToString(Object[] items) {
        return Arrays.toString(items);
    }

    public static List<String> splitToList(String s) {
        return StringUtils.splitToList(s);
    }

    public static List<String> parseValues(String s) {
        return StringUtils.splitToList(s);
    }

    /** The trimmed, non-empty pieces of {@code s} between occurrences of {@code separator}. */
    public static List<String> parseList(String s, String separator) {
        List<String> items = new java.util.ArrayList<String>();
        if (s != null) {
            for (String item : StringSplitter.split(s, separator)) {
                if (item.trim().length() > 0) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    public static String firstSegments(String path, int count) {
        return StringUtils.firstSegments(path, count);
    }

    public static String lastSegments(String path, int count) {
        return StringUtils.lastSegments(path, count);
    }
}
