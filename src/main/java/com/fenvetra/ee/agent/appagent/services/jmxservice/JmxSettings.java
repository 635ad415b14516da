/*
 * Holds a static, non-final limit that code in this package can read or change while running.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Limits of the JVM metrics collection.
 */
final class JmxSettings {

    // Failed readings of a memory figure tolerated before it is no longer collected
    static int errorThreshold = 5;

    private JmxSettings() {
    }
}
