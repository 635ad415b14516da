/*
 * A Clock that starts at NO_TIMESTAMP, -1, when built without a value, so a reader can test for
 * that value before using the time.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.Clock;

/** A {@link Clock} holding {@link #NO_TIMESTAMP} until set. */
public class ClockImpl extends Clock {

    /** The value of a time not yet taken. */
    public static final long NO_TIMESTAMP = -1L;

    public ClockImpl() {
        this(NO_TIMESTAMP);
    }

    public ClockImpl(long initialValue) {
        super(initialValue);
    }
}
