/*
 * Maps a configured name onto one of two choices, ALL or NONE, matching case-insensitively after
 * trimming; the value of a choice is its constant name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

/** The choice of locally known POJO types whose definitions the POJO entry points apply: all of them or none. */
public enum POJOFramework {
    ALL,
    NONE;

    /** The names of the POJO types the choice stands for. */
    public String getValue() {
        return name();
    }

    /** The choice of that name, whatever its case; null when there is none. */
    public static POJOFramework getEnumValue(String name) {
        for (POJOFramework framework : values()) {
            // Surrounding spaces are dropped before comparing, so " all " gives ALL; a null name
            // is not accepted, since trim would throw.
            if (framework.name().equalsIgnoreCase(name.trim())) {
                return framework;
            }
        }
        return null;
    }
}
