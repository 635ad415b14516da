package com.fenvetra.ee.util.string;

import java.util.List;

public final class JoinUtils {

    private JoinUtils() {
    }

    public static String join(List<String> items, char separator) {
        return joinRange(items, 0, items.size() - 1, separator);
    }

    /** The items from {@code from} (inclusive) to {@code to} (inclusive), separated. */
    public static String joinRange(List<String> items, int from, int to, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++) {
            if (i > from) {
                sb.append(separator);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }
}
