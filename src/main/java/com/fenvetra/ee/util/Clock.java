/*
 * Static wall-clock reader returning System.currentTimeMillis; the class cannot be instantiated.
 */
package com.fenvetra.ee.util;

/** The wall clock, in milliseconds. */
public final class Clock {

    private Clock() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
