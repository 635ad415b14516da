/*
 * Keeps correlation header pairs in two forms: an insertion-ordered map for lookups by name, and
 * text that build returns. A received header is parsed once into the map and kept verbatim as the
 * text, while put adds to both. The static arrays are shared argument arrays for reflective calls,
 * so their contents must not be changed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The correlation header a transaction passes to the tier it calls: name and value pairs, read from a received
 * header or appended to the text of one being built.
 */
public class CorrelationHeaders {

    /** Arguments of a reflective call to a method that takes none. */
    public static final Object[] NO_ARGUMENTS = new Object[0];

    /** Arguments of a reflective call to a method that takes one object, passed none. */
    public static final Object[] defaultAccessor = new Object[1];

    /** Arguments of a reflective call that passes the name of the correlation header, which the first commit hides. */
    public static final Object[] HEADER_NAME_ARGS = {""};

    /** The same arguments, under the name the server side interceptors use. */
    public static final Object[] CORRELATION_HEADER = HEADER_NAME_ARGS;

    /** The separators are those of CustomActivityHelper.formatMapEntries, which the first commit hides. */
    private static final String PAIR_SEPARATOR = "";
    private static final String VALUE_SEPARATOR = "";

    protected String headerName;

    /**
     * A repeated name keeps its first position but takes the latest value.
     */
    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private final StringBuilder text;

    public CorrelationHeaders() {
        this(new StringBuilder());
    }

    /** A header to build, whose pairs are appended to the given text. */
    public CorrelationHeaders(StringBuilder text) {
        // The builder belongs to the caller, and any text it already holds gets a separator before
        // the first pair.
        this.text = text;
    }

    /** The pairs of a received header; a pair without a separator is skipped. */
    public CorrelationHeaders(String header) {
        this.text = new StringBuilder(header == null ? "" : header);
        if (header == null) {
            return;
        }
        for (String pair : header.split(String.valueOf(PAIR_SEPARATOR))) {
            int at = pair.indexOf(VALUE_SEPARATOR);
            // Also skips a pair that starts with the separator, whose name would be empty; when a
            // name repeats, the last value is kept.
            if (at > 0) {
                values.put(pair.substring(0, at), pair.substring(at + 1));
            }
        }
    }

    public void put(String name, String value) {
        values.put(name, value);
        if (text.length() > 0) {
            text.append(PAIR_SEPARATOR);
        }
        // A repeated name replaces the value the getters return, while both pairs stay in the
        // built text.
        text.append(name).append(VALUE_SEPARATOR).append(value);
    }

    public String get(String name) {
        return values.get(name);
    }

    public String getValue(String name) {
        return values.get(name);
    }

    /** A copy of the header's name and value pairs, in their order. */
    public Map<String, String> toMap() {
        return new LinkedHashMap<String, String>(values);
    }

    public String getHeader(String name) {
        return values.get(name);
    }

    public String build() {
        return text.toString();
    }

    @Override
    public String toString() {
        return build();
    }
}
