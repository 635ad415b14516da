/*
 * Trims a string map in place.
 */
package com.fenvetra.ee.agent.util;

import java.util.HashMap;
import java.util.Map;

public final class ConfigNormalizer {

    private ConfigNormalizer() {
    }

    /** Trims the keys and values of the properties in place; an entry with an empty key is dropped. */
    public static void normalize(Map<String, String> properties) {
        // Entries go to a separate map first, because changing properties while iterating its
        // entry set would fail.
        Map<String, String> trimmed = new HashMap<String, String>();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            String key = e.getKey() == null ? "" : e.getKey().trim();
            // Keys equal after trimming collide, such as " a" and "a"; which value survives
            // depends on iteration order.
            if (key.length() > 0) {
                trimmed.put(key, e.getValue() == null ? null : e.getValue().trim());
            }
        }
        properties.clear();
        properties.putAll(trimmed);
    }
}
