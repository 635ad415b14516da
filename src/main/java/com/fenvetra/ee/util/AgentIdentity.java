/*
 * Every millisecond reader here returns System.currentTimeMillis through currentTimeMillis, so
 * they differ only in name. Only preciseTime reads System.nanoTime, whose values mean something
 * only as differences between two readings.
 */
package com.fenvetra.ee.util;

/** The agent's clock: wall-clock milliseconds under the names the agent's code reads them by. */
public final class AgentIdentity {

    /**
     * The private constructor leaves only the static methods usable.
     */
    private AgentIdentity() {
    }

    /**
     * The single method that all the millisecond readers go through.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long now() {
        return currentTimeMillis();
    }

    public static long currentTime() {
        return currentTimeMillis();
    }

    public static long getCurrentTime() {
        return currentTimeMillis();
    }

    public static long current() {
        return currentTimeMillis();
    }

    public static long getCurrent() {
        return currentTimeMillis();
    }

    public static long get() {
        return currentTimeMillis();
    }

    public static long currentTimestamp() {
        return currentTimeMillis();
    }

    public static long getId() {
        return currentTimeMillis();
    }

    public static long getAgentId() {
        return currentTimeMillis();
    }

    public static long getBase() {
        return currentTimeMillis();
    }

    public static long b() {
        return currentTimeMillis();
    }

    /** A high-resolution reading for measuring elapsed time, in nanoseconds. */
    public static long preciseTime() {
        return System.nanoTime();
    }
}
