/*
 * Wraps a string map and converts its entries on demand. getInt and getBoolean both go through
 * getString, so every value is trimmed before parsing, and a null map behaves like an empty one.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.Map;

/**
 * Reads typed values from a map of configuration properties. A missing value gives the default; a
 * malformed one gives the default too, with a warning naming the property.
 */
public class ConfigReader {

    private final Map<String, String> properties;

    public ConfigReader(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getString(String key, String dflt, AgentLogger logger) {
        // A null map counts as having no keys, and a present value is trimmed, so " 42 " parses as
        // 42.
        String value = properties == null ? null : properties.get(key);
        return value == null ? dflt : value.trim();
    }

    public int getInt(String key, int dflt, AgentLogger logger) {
        // Passing null as the default lets a missing key be told apart from a present one, and a
        // missing key returns dflt without a warning.
        String value = getString(key, null, logger);
        if (value == null) {
            return dflt;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            logger.warn("property " + key + " is no number: " + value + "; using " + dflt);
            return dflt;
        }
    }

    public int readInt(String key, int dflt, AgentLogger logger) {
        return getInt(key, dflt, logger);
    }

    public boolean getBoolean(String key, boolean dflt, AgentLogger logger) {
        String value = getString(key, null, logger);
        if (value == null) {
            return dflt;
        }
        // Boolean.parseBoolean would turn any other text into false, so only the two literal words
        // are accepted, in any case. "yes" gives the default and a warning.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(value);
        }
        logger.warn("property " + key + " is neither true nor false: " + value + "; using " + dflt);
        return dflt;
    }
}
