/*
 * Describes an inclusive range of status codes with a name and a disabled flag. A static list of
 * default codes, 400 to 599 at first, yields per-code rules that are not marked explicit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

/** A range of HTTP status codes reported as errors, or ignored when the range is disabled. */
public class HttpErrorRule {
    // status codes reported as errors when no configured range matches
    private static volatile int[] defaultCodes = codeRange(400, 599);

    private final String name;
    private final int lowerBound;
    private final int upperBound;
    private final boolean disabled;
    /**
     * False only for the rules built from the default codes.
     */
    private final boolean explicit;

    public HttpErrorRule(String name, int lowerBound, int upperBound, boolean disabled) {
        this(name, lowerBound, upperBound, disabled, true);
    }

    private HttpErrorRule(String name, int lowerBound, int upperBound, boolean disabled, boolean explicit) {
        this.name = name;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.disabled = disabled;
        this.explicit = explicit;
    }

    public boolean matches(int statusCode) {
        // Both bounds are inclusive: a 400 to 499 rule matches 400 and 499 but not 500.
        return statusCode >= lowerBound && statusCode <= upperBound;
    }

    public boolean isIgnored() {
        return disabled;
    }

    public boolean isEnabled() {
        return !disabled;
    }

    /** Whether the range comes from the configuration rather than from the default codes. */
    public boolean isExplicit() {
        return explicit;
    }

    public String getName() {
        return name;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    /** The default rule of a status code, or null when the code is not among the default codes. */
    public static HttpErrorRule forStatusCode(int statusCode) {
        // A linear scan: with the initial defaults, 404 gives a rule named "404" that spans 404 to
        // 404, while 302 gives null.
        for (int code : defaultCodes) {
            if (code == statusCode) {
                return new HttpErrorRule(String.valueOf(statusCode), statusCode, statusCode, false, false);
            }
        }
        return null;
    }

    /** The range from the lowest to the highest default code (0 to 0 when there is none). */
    public static HttpErrorRule getDefaultRange() {
        int[] codes = defaultCodes;
        // Starting min at MAX_VALUE lets the first code replace it, and with no codes both bounds
        // stay 0. The initial defaults give 400 to 599.
        int min = codes.length == 0 ? 0 : Integer.MAX_VALUE;
        int max = 0;
        for (int code : codes) {
            min = Math.min(min, code);
            max = Math.max(max, code);
        }
        return new HttpErrorRule(null, min, max, false, false);
    }

    public static int[] getDefaultCodes() {
        return defaultCodes;
    }

    public static void setDefaultCodes(int[] codes) {
        // Null clears the defaults. The given array is kept as is, so later writes to it change
        // the defaults.
        defaultCodes = codes == null ? new int[0] : codes;
    }

    public static boolean hasEnabledDefaultCodes() {
        return defaultCodes.length > 0;
    }

    private static int[] codeRange(int from, int to) {
        // The range is inclusive: 400 to 599 gives 200 codes.
        int[] codes = new int[to - from + 1];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = from + i;
        }
        return codes;
    }

    @Override
    public String toString() {
        // For example "Client[400-499]", or "Client[400-499, disabled]" when the rule is disabled.
        return name + "[" + lowerBound + "-" + upperBound + (disabled ? ", disabled]" : "]");
    }
}
