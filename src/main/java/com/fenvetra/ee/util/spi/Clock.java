/*
 * An AtomicLong with named accessors; getTime reads the system clock and ignores the stored value,
 * which only getValue and setValue touch.
 */
package com.fenvetra.ee.util.spi;

import java.util.concurrent.atomic.AtomicLong;

/** A long value shared between threads (an id or a time), next to the wall clock. */
public class Clock extends AtomicLong {

    public Clock(long initialValue) {
        super(initialValue);
    }

    public long getValue() {
        return get();
    }

    public void setValue(long value) {
        set(value);
    }

    /** The wall-clock time in milliseconds. */
    public long getTime() {
        return System.currentTimeMillis();
    }
}
