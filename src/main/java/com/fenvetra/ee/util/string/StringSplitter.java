/*
 * Splits and replaces on plain-text separators, and builds one regular expression from a set of
 * star patterns by quoting each literal piece.
 */
package com.fenvetra.ee.util.string;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Splitting and replacing on literal separators (no regular expressions). */
public final class StringSplitter {

    private StringSplitter() {
    }

    public static String[] split(String s, String separator) {
        return split(s, separator, 0);
    }

    /**
     * The pieces of {@code s} between occurrences of {@code separator}; with a positive limit at most
     * that many, the last holding the rest. An empty separator leaves the string whole.
     */
    public static String[] split(String s, String separator, int limit) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        if (separator.length() > 0) {
            // Stops at limit - 1 pieces so that the final substring holds the rest; a limit of
            // zero or less means no cap.
            for (int i = s.indexOf(separator); i >= 0 && (limit <= 0 || parts.size() < limit - 1);
                    i = s.indexOf(separator, start)) {
                parts.add(s.substring(start, i));
                start = i + separator.length();
            }
        }
        // The tail is always added, so split("a,b,c", ",", 2) gives a and b,c; unlike
        // String.split, trailing empty pieces are kept.
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    public static String replace(String s, String target, String replacement) {
        // String.replace with a zero-length target would insert the replacement between every
        // character; this guard returns s unchanged instead.
        return target.length() == 0 ? s : s.replace(target, replacement);
    }

    /**
     * A pattern matching any of the class names, where {@code *} stands for any characters. An empty set
     * matches every name when {@code matchAllIfEmpty} is set, and none otherwise.
     */
    public static Pattern toPattern(Set<String> names, boolean matchAllIfEmpty) {
        if (names.isEmpty()) {
            // (?!) is a lookahead that never succeeds, so no name matches.
            return Pattern.compile(matchAllIfEmpty ? ".*" : "(?!)");
        }
        StringBuilder regex = new StringBuilder();
        for (String name : names) {
            if (regex.length() > 0) {
                regex.append('|');
            }
            String[] literals = split(name, "*");
            for (int i = 0; i < literals.length; i++) {
                // Pattern.quote makes dots and other metacharacters match literally; com.a.*
                // becomes a quoted com.a. followed by .*.
                regex.append(i > 0 ? ".*" : "").append(Pattern.quote(literals[i]));
            }
        }
        return Pattern.compile(regex.toString());
    }
}
