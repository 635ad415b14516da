/*
 * Static text helpers: emptiness and equality tests that accept null, lenient parsing of numbers
 * and booleans that falls back to a default, comma-list splitting and joining, and cutting of
 * strings, paths and class names. Many public methods only forward to one core method (isEmpty,
 * equalsIgnoreCase, defaultIfNull, parseInt, parseLong, parseBoolean, splitToList), so changing a
 * core method changes every name that forwards to it. The class holds no mutable state; its only
 * shared object is the zero-length array.
 */
package com.fenvetra.ee.util.string;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.StringTokenIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Null-safe string helpers. Lists in configuration values are comma separated; their items are trimmed
 * and empty items dropped. Number and boolean parsers fall back to the given default on a missing or
 * malformed value.
 */
public final class StringUtils {

    /**
     * Zero-length array passed to toArray so the result is typed String[]; when the list is empty,
     * toArray returns this same instance, which has no element to change.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    /**
     * Used both to split and to join lists; String.split reads it as a regular expression, where a
     * comma has no special meaning.
     */
    private static final String LIST_SEPARATOR = ",";

    /**
     * Only static methods; no instances.
     */
    private StringUtils() {
    }

    // ---- emptiness and equality

    public static boolean isEmpty(String s) {
        // A value of spaces only is not empty here; isBlank treats it as empty.
        return s == null || s.length() == 0;
    }

    /** Whether the string is null or empty, after trimming when {@code trim} is set. */
    public static boolean isEmpty(String s, boolean trim) {
        // Example: "  " gives true with trim set and false without.
        return trim ? isBlank(s) : isEmpty(s);
    }

    /**
     * Same test as isEmpty: null or zero length.
     */
    public static boolean c(String s) {
        return isEmpty(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean hasText(String s) {
        return !isBlank(s);
    }

    public static boolean areEqual(String a, String b) {
        // Two nulls are equal; null and a non-null value never are.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        // Compares contents, so a StringBuilder holding "ab" equals the String "ab"; a is turned
        // into a String first.
        return a == null ? b == null : b != null && a.toString().contentEquals(b);
    }

    /** Whether the whole string matches the regular expression; false for null. */
    public static boolean matches(String s, String regex) {
        // String.matches compiles the pattern on every call and must match the whole string, so
        // "abc" does not match "b".
        return s != null && s.matches(regex);
    }

    public static boolean stringsEqual(String a, String b) {
        return areEqual(a, b);
    }

    public static boolean isEqual(String a, CharSequence b) {
        // Content comparison, so any CharSequence with the same characters matches.
        return a == null ? b == null : b != null && a.contentEquals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // A non-null a against a null b gives false, because String.equalsIgnoreCase returns false
        // for null.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean a(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean stringsMatch(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static String defaultIfNull(String s, String dflt) {
        // Only null is replaced; a zero-length or blank value is returned as it is.
        return s == null ? dflt : s;
    }

    public static String e(String s, String dflt) {
        return defaultIfNull(s, dflt);
    }

    public static String valueOrDefault(String s, String dflt) {
        return defaultIfNull(s, dflt);
    }

    public static String withDefault(String s, String dflt) {
        return defaultIfNull(s, dflt);
    }

    public static String defaultIfEmpty(String s, String dflt) {
        // Unlike defaultIfNull, a zero-length value is replaced too; a value of spaces is kept.
        return isEmpty(s) ? dflt : s;
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** Trimmed, and null where nothing is left. */
    public static String normalize(String s) {
        // "  a " gives "a"; "   " and null give null.
        return isBlank(s) ? null : s.trim();
    }

    /** Each character that is not a letter or a digit replaced by the replacement. */
    public static String replaceSpecialChars(String s, char replacement) {
        if (s == null) {
            return null;
        }
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Works on UTF-16 units, and neither half of a surrogate pair counts as a letter, so a
            // supplementary letter becomes two replacements; the length never changes. For
            // example, "a-b c" with '_' gives "a_b_c".
            if (!Character.isLetterOrDigit(chars[i])) {
                chars[i] = replacement;
            }
        }
        return new String(chars);
    }

    // ---- numbers and booleans

    public static int parseInt(String s, int dflt) {
        // Null gives the default without reaching the parser.
        if (s == null) {
            return dflt;
        }
        try {
            // Trimmed first, so " 42 " gives 42; a sign is accepted, but "4.2", an empty value and
            // out-of-range input such as "3000000000" all give the default.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static int getInt(String s, int dflt) {
        return parseInt(s, dflt);
    }

    public static boolean getBoolean(String s, boolean dflt) {
        return parseBoolean(s, dflt);
    }

    /** The numbers among the pieces between separators; pieces that are no number are skipped. */
    public static List<Integer> parseIntList(String s, String separator) {
        // A new list on every call; null input leaves it empty.
        List<Integer> result = new ArrayList<Integer>();
        if (s != null) {
            // An empty piece fails Integer.valueOf like any other non-number and is dropped, so
            // "1, x,3" with "," gives [1, 3].
            for (String piece : StringSplitter.split(s, separator)) {
                try {
                    result.add(Integer.valueOf(piece.trim()));
                } catch (NumberFormatException e) {
                    // not a number: skipped
                }
            }
        }
        return result;
    }

    /** The numbers of a comma-separated list; items that are no number are skipped. */
    public static int[] parseIntArray(String s) {
        List<Integer> list = parseIntList(s, LIST_SEPARATOR);
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            // Unboxing never meets null, since only parsed values were added.
            result[i] = list.get(i);
        }
        return result;
    }

    /** The codes of a comma-separated list, or {@code dflt} when the list holds no number. */
    public static int[] parseCodes(String s, int[] dflt) {
        int[] codes = parseIntArray(s);
        // The default array itself is returned, not a copy; null input also reaches it through the
        // empty list.
        return codes.length == 0 ? dflt : codes;
    }

    public static int parseInt(String s) {
        // With a default of 0, "0" and a malformed value give the same result.
        return parseInt(s, 0);
    }

    public static int a(String s, int dflt) {
        return parseInt(s, dflt);
    }

    public static int parse(String s, int dflt) {
        return parseInt(s, dflt);
    }

    public static int parseIntOr(String s, int dflt) {
        return parseInt(s, dflt);
    }

    public static int parseIntOrDefault(String s, int dflt) {
        return parseInt(s, dflt);
    }

    public static int toInt(String s, int dflt) {
        return parseInt(s, dflt);
    }

    public static int toIntOrDefault(String s, int dflt) {
        return parseInt(s, dflt);
    }

    public static int toInteger(String s, int dflt) {
        return parseInt(s, dflt);
    }

    public static int toInt(String s) {
        return parseInt(s, 0);
    }

    public static int parseValue(String s) {
        return parseInt(s, 0);
    }

    /** The value, or -1 where it is missing or no number. */
    public static int f(String s) {
        return parseInt(s, -1);
    }

    public static int parseIndex(String s) {
        return parseInt(s, -1);
    }

    public static long parseLong(String s, long dflt) {
        if (s == null) {
            return dflt;
        }
        try {
            // Same rules as parseInt over the long range, so "3000000000" is accepted here.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static long parseLong(String s) {
        return parseLong(s, 0L);
    }

    public static long parseOrDefault(String s, long dflt) {
        return parseLong(s, dflt);
    }

    public static boolean isNumeric(String s) {
        // Anything Double.valueOf takes counts, such as "1e3", "NaN", "Infinity" or "1.5f".
        return parseNumber(s) != null;
    }

    /** The number the string holds, or null. */
    public static Double parseNumber(String s) {
        // Blank input returns null before parsing, so no exception is created for it.
        if (isBlank(s)) {
            return null;
        }
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** {@code true} or {@code false} in any case; anything else gives the default. */
    public static boolean parseBoolean(String s, boolean dflt) {
        if (s != null) {
            String t = s.trim();
            // Trimmed and case-blind: " TRUE " gives true, while "yes" or "1" gives the default.
            if (t.equalsIgnoreCase("true")) {
                return true;
            }
            if (t.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return dflt;
    }

    public static boolean parseBoolean(String s) {
        // A missing or unrecognized value gives false.
        return parseBoolean(s, false);
    }

    public static boolean parse(String s, boolean dflt) {
        return parseBoolean(s, dflt);
    }

    public static boolean parseBooleanOr(String s, boolean dflt) {
        return parseBoolean(s, dflt);
    }

    public static boolean toBoolean(String s, boolean dflt) {
        return parseBoolean(s, dflt);
    }

    public static boolean getBool(String s, boolean dflt) {
        return parseBoolean(s, dflt);
    }

    public static boolean isTrue(String s, boolean dflt) {
        return parseBoolean(s, dflt);
    }

    // ---- lists

    public static List<String> splitToList(String s) {
        List<String> items = new ArrayList<String>();
        if (s != null) {
            // String.split drops trailing empty strings and the length check drops the rest, so
            // "a, ,b," gives [a, b]; order and duplicates are kept.
            for (String item : s.split(LIST_SEPARATOR)) {
                item = item.trim();
                if (item.length() > 0) {
                    items.add(item);
                }
            }
        }
        // A new list on every call, so callers may change it.
        return items;
    }

    public static List<String> splitList(String s) {
        return splitToList(s);
    }

    public static List<String> parseList(String s) {
        return splitToList(s);
    }

    public static List<String> toList(String s) {
        return splitToList(s);
    }

    public static List<String> tokenize(String s) {
        return splitToList(s);
    }

    public static String[] splitToArray(String s) {
        return splitToList(s).toArray(EMPTY_STRING_ARRAY);
    }

    public static String[] split(String s) {
        return splitToArray(s);
    }

    /** The items of the value's comma-separated string form, or of {@code dflt} where the value is null. */
    public static String[] splitWithDefault(Object value, String dflt) {
        // Any non-null value is split itself, even one whose text holds no item; dflt is used only
        // for null. The value's text comes from its toString.
        return splitToArray(value == null ? dflt : String.valueOf(value));
    }

    /** The trimmed, non-empty pieces between occurrences of the separator. */
    public static List<String> split(String s, String separator) {
        List<String> items = new ArrayList<String>();
        // Null input gives an empty list; otherwise the pieces come from StringSplitter.
        for (String item : s == null ? EMPTY_STRING_ARRAY : StringSplitter.split(s, separator)) {
            if (item.trim().length() > 0) {
                items.add(item.trim());
            }
        }
        return items;
    }

    public static String[] splitValues(String s) {
        return splitToArray(s);
    }

    public static Set<String> toSet(Collection<String> items) {
        // Keeps the order of first occurrence and drops duplicates: [b, a, b] gives [b, a].
        return new LinkedHashSet<String>(items);
    }

    public static Set<String> toSet(String s) {
        return toSet(splitToList(s));
    }

    public static Set<String> splitToSet(String s) {
        return toSet(s);
    }

    public static Set<String> toStringSet(String s) {
        // Returns a HashSet, so unlike toSet the iteration order does not follow the list's order.
        return new HashSet<String>(splitToList(s));
    }

    public static StringTokenIterator tokenize(String s, String delimiters) {
        // A new iterator over the whole text on each call.
        return new StringTokenIterator(s, delimiters);
    }

    public static String join(Collection<?> items) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<?> it = items.iterator(); it.hasNext();) {
            // StringBuilder.append(Object) writes a null item as "null".
            sb.append(it.next());
            // The separator goes only between items, with no spaces: [a, b] gives "a,b". Commas
            // inside items are not escaped, so such items come apart again when split.
            if (it.hasNext()) {
                sb.append(LIST_SEPARATOR);
            }
        }
        return sb.toString();
    }

    public static String join(String[] items) {
        // Arrays.asList wraps the array without copying it; a null array fails here.
        return join(Arrays.asList(items));
    }

    public static String arrayToString(Object[] a) {
        // Arrays.toString gives "[1, 2]", and "null" for a null array.
        return Arrays.toString(a);
    }

    public static String arrayToString(int[] a) {
        return Arrays.toString(a);
    }

    public static String arrayToString(long[] a) {
        return Arrays.toString(a);
    }

    public static float[] copy(float[] a) {
        // float is primitive, so the clone shares nothing with the original.
        return a == null ? null : a.clone();
    }

    // ---- lengths and pieces

    /** At most {@code max} characters of the string. */
    public static String truncate(String s, int max) {
        // "abcdef" with max 3 gives "abc"; a negative max throws for any non-null string.
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }

    /** Cuts the builder to at most {@code max} characters and returns what is left. */
    public static String truncate(StringBuilder sb, int max) {
        if (sb.length() > max) {
            // setLength shortens the caller's builder in place, and a negative max always makes it
            // throw.
            sb.setLength(max);
        }
        return sb.toString();
    }

    public static void limitLength(StringBuilder sb, int max) {
        // The returned string is dropped; the effect is the change to the builder.
        truncate(sb, max);
    }

    public static void trimTo(StringBuilder sb, int max) {
        truncate(sb, max);
    }

    public static String indent(int depth) {
        StringBuilder sb = new StringBuilder();
        // Two spaces per level; a zero or negative depth gives a zero-length string.
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        return sb.toString();
    }

    /** Thousands grouped, e.g. 1,234,567. */
    public static String format(long n) {
        // The grouping character comes from the default locale, so other locales may show
        // 1.234.567.
        return String.format("%,d", n);
    }

    public static String formatBytes(long bytes) {
        // Values under 1024, negatives included, are printed in plain bytes.
        if (bytes < 1024) {
            return bytes + " B";
        }
        // 63 minus the leading zeros is the index of the highest set bit, and every 10 bits is one
        // unit step: 1536 has bit 10 highest, so it is unit 1 and prints as 1.5 KB.
        int unit = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
        // Position 0 of the letter string is never used, because small values returned above; the
        // largest long reaches unit 6. The decimal mark follows the default locale.
        return String.format("%.1f %sB", bytes / (double) (1L << (unit * 10)), " KMGTPE".charAt(unit));
    }

    public static int indexOfChar(char[] chars, char c, int from, int to) {
        // Stops at to or at the array end, whichever comes first; from must not be negative.
        for (int i = from; i < to && i < chars.length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /** The first {@code count} '/'-separated segments of a path, with their leading separator. */
    public static String firstSegments(String path, int count) {
        // Searching from end + 1 skips a separator at position 0, so the leading '/' stays with
        // the first segment.
        int end = 0;
        for (int i = 0; i < count; i++) {
            // Trace for "/a/b/c" with count 2: next is 2, then 4, giving "/a/b".
            int next = path.indexOf('/', end + 1);
            if (next < 0) {
                // Fewer segments than count gives the whole path; count 0 gives a zero-length
                // result.
                return path;
            }
            end = next;
        }
        return path.substring(0, end);
    }

    /** The last {@code count} '/'-separated segments of a path. */
    public static String lastSegments(String path, int count) {
        int start = path.length();
        for (int i = 0; i < count; i++) {
            // Trace for "/a/b/c" with count 2: start moves from 6 to 4 to 2, giving "/b/c".
            start = path.lastIndexOf('/', start - 1);
            // Reaching the separator at position 0, or finding none, gives the whole path, so
            // asking for every segment returns the path unchanged.
            if (start <= 0) {
                return path;
            }
        }
        return path.substring(start);
    }

    public static String getPackageName(String className) {
        int dot = className.lastIndexOf('.');
        // "a.b.C" gives "a.b"; a name with no dot gives a zero-length package. The name must not
        // be null.
        return dot < 0 ? "" : className.substring(0, dot);
    }

    /** The source file a top-level class name implies, e.g. {@code a.b.C$D} gives {@code C.java}. */
    public static String extractFileName(String className, AgentLogger log) {
        // With no dot, lastIndexOf gives -1 and the whole name is kept.
        String simple = className.substring(className.lastIndexOf('.') + 1);
        // Everything from the first '$' is dropped, so nested classes map to the file of their
        // outer class.
        int inner = simple.indexOf('$');
        if (inner >= 0) {
            simple = simple.substring(0, inner);
        }
        // log must not be null, since it is queried on every call; the message is built only when
        // isDebugEnabled returns true.
        if (log.isDebugEnabled()) {
            log.debug("source file of " + className + " is " + simple + ".java");
        }
        return simple + ".java";
    }

    /** Index of the first non-printable character, which marks an encoded value; -1 for none. */
    public static int indexOfMarker(String s) {
        for (int i = 0; s != null && i < s.length(); i++) {
            // Only chars below space, U+0000 to U+001F, count; DEL and above do not. Null gives
            // -1.
            if (s.charAt(i) < ' ') {
                return i;
            }
        }
        return -1;
    }

    /** The leading id of a header value, up to the first '*' (the whole value when there is none). */
    public static String extractTransactionId(String value) {
        if (value == null) {
            return null;
        }
        int end = value.indexOf('*');
        // "abc*def" gives "abc"; a value starting with '*' gives a zero-length id.
        return end < 0 ? value : value.substring(0, end);
    }
}
