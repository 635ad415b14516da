/*
 * Keeps the last exported XML string in a static field; each store replaces the previous one.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * Keeps exported configuration in memory when the kernel stores no configuration on disk.
 */
public class XmlConfigStore {

    /**
     * Volatile, so a value stored on one thread is seen by reads on other threads.
     */
    private static volatile String stored;

    public static void store(String xml) {
        stored = xml;
    }
}
