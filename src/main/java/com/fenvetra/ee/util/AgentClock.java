package com.fenvetra.ee.util;

/** The wall clock, in milliseconds. */
public final class AgentClock {

    private AgentClock() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
