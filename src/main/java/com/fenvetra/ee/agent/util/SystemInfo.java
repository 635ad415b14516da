/*
 * Gathers the JVM's runtime arguments, string system properties and environment variables into
 * fresh arrays and maps that the caller owns.
 */
package com.fenvetra.ee.agent.util;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The JVM's start arguments, system properties and environment, as the node registration reports them. */
public final class SystemInfo {

    private SystemInfo() {
    }

    public static String[] getInputArguments() {
        List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
        return args.toArray(new String[args.size()]);
    }

    public static Map<String, String> getSystemProperties() {
        Map<String, String> result = new HashMap<String, String>();
        // stringPropertyNames skips non-string keys and values and includes the defaults of the
        // properties object.
        for (String name : System.getProperties().stringPropertyNames()) {
            result.put(name, System.getProperty(name));
        }
        return result;
    }

    public static Map<String, String> getEnvironment() {
        // Copied because System.getenv returns an unmodifiable map.
        return new HashMap<String, String>(System.getenv());
    }
}
