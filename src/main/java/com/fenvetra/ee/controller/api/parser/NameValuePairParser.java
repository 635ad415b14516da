/*
 * Splits a string into name-value pairs: the text is cut at the pair separator, each piece trimmed
 * and skipped when blank, then divided at its first value separator. The result is always an
 * array, empty for null input, holding the pairs in the order they appear.
 */
package com.fenvetra.ee.controller.api.parser;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import java.util.ArrayList;
import java.util.List;

public class NameValuePairParser {
    // The separators are those RegistrationConfigChannel joins the pairs with, which the first commit hides.
    private static final String PAIR_SEPARATOR = "";
    private static final String VALUE_SEPARATOR = "";

    /** Reads pairs of name, separator and value, separated from each other; a pair without separator has no value. */
    public static NameValuePair[] parse(String text) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (text != null) {
            // String.split reads the separator as a regular expression and drops trailing empty
            // pieces.
            for (String item : text.split(PAIR_SEPARATOR)) {
                item = item.trim();
                // Skips empty pieces left by adjacent separators or items of only spaces, so they
                // never become pairs.
                if (item.length() == 0) {
                    continue;
                }
                // Only the first value separator divides the piece, so any later ones stay part of
                // the value; both sides are trimmed.
                int eq = item.indexOf(VALUE_SEPARATOR);
                // With no separator the whole trimmed piece is the name and the value is null, not
                // an empty string.
                pairs.add(eq < 0 ? new NameValuePair(item, null)
                        : new NameValuePair(item.substring(0, eq).trim(), item.substring(eq + VALUE_SEPARATOR.length()).trim()));
            }
        }
        // The result is never null, even when no pair was read.
        return pairs.toArray(new NameValuePair[pairs.size()]);
    }
}
