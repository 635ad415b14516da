/*
 * Every property read goes through getProperty(String), which turns a null or empty key and a
 * SecurityException into null. The aliases and the defaulting form inherit that behaviour.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** System properties and the host's name, read without failing. */
public final class SystemProperties {

    private SystemProperties() {
    }

    /** The property, or null where it is unset or may not be read; no property can stand under an empty name. */
    public static String getProperty(String key) {
        if (key == null || key.isEmpty()) {
            // System.getProperty throws on a null or empty key, so those keys are answered here
            // instead.
            return null;
        }
        try {
            return System.getProperty(key);
        } catch (SecurityException e) {
            // A security manager that denies the read is treated as an unset property.
            return null;
        }
    }

    public static String getProperty(String key, String dflt) {
        String value = getProperty(key);
        return value == null ? dflt : value;
    }

    public static String getPropertyOrDefault(String key, String dflt) {
        return getProperty(key, dflt);
    }

    public static String getString(String key) {
        return getProperty(key);
    }

    public static String get(String key) {
        return getProperty(key);
    }

    /** The local host's name, or null where it cannot be resolved. */
    public static String getHostName() {
        try {
            // Only UnknownHostException is caught; any other failure reaches the caller.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** The local host's name and address, logging a failure to resolve them. */
    public static String getHostDescription(AgentLogger logger) {
        try {
            InetAddress host = InetAddress.getLocalHost();
            // Joined as the host name, a slash, then the textual IP address.
            return host.getHostName() + '/' + host.getHostAddress();
        } catch (UnknownHostException e) {
            logger.warn("cannot resolve the local host: " + e.getMessage());
            return null;
        }
    }
}
