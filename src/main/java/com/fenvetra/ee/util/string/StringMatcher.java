/*
 * Matches names against star patterns by recursive backtracking, after optionally lower-casing
 * both sides.
 */
package com.fenvetra.ee.util.string;

/** Name matching where {@code *} in a pattern stands for any run of characters. */
public final class StringMatcher {

    private StringMatcher() {
    }

    public static boolean matchesPattern(String s, String pattern, boolean caseSensitive) {
        if (s == null || pattern == null) {
            return false;
        }
        if (!caseSensitive) {
            s = s.toLowerCase();
            pattern = pattern.toLowerCase();
        }
        return matches(s, 0, pattern, 0);
    }

    private static boolean matches(String s, int i, String p, int j) {
        // Literal characters must match one for one; a star tries every split of the rest of s,
        // from an empty run up to the whole remainder.
        while (j < p.length()) {
            char c = p.charAt(j);
            if (c == '*') {
                for (int k = i; k <= s.length(); k++) {
                    if (matches(s, k, p, j + 1)) {
                        return true;
                    }
                }
                return false;
            }
            if (i >= s.length() || s.charAt(i) != c) {
                return false;
            }
            i++;
            j++;
        }
        // The whole of s must be consumed, so com.a.Bar matches com.*.Bar but com.a.Bar.X does
        // not.
        return i == s.length();
    }

    public static boolean matchesPrefix(String s, String prefix, boolean caseSensitive) {
        // regionMatches ignores case exactly when caseSensitive is false; a prefix longer than s
        // gives false.
        return s != null && prefix != null && s.regionMatches(!caseSensitive, 0, prefix, 0, prefix.length());
    }
}
