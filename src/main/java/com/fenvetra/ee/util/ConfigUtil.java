/*
 * Reads a boolean system property through SystemProperties, so an unreadable or empty-named
 * property falls back to the default just as an unset one does.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.string.StringUtils;

public final class ConfigUtil {

    private ConfigUtil() {
    }

    /** The system property as a boolean; the default where it is unset or neither true nor false. */
    public static boolean getBooleanProperty(String key, boolean dflt) {
        return StringUtils.parseBoolean(SystemProperties.getProperty(key), dflt);
    }
}
