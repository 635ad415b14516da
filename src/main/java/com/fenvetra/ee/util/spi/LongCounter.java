/*
 * An AtomicLong with counter names: increment and next both add one and return the new value, and
 * increment(delta) adds any amount.
 */
package com.fenvetra.ee.util.spi;

import java.util.concurrent.atomic.AtomicLong;

/** A thread-safe long counter. */
public class LongCounter extends AtomicLong {

    public LongCounter(long initialValue) {
        super(initialValue);
    }

    public long increment() {
        return incrementAndGet();
    }

    public long increment(long delta) {
        return addAndGet(delta);
    }

    public long next() {
        return incrementAndGet();
    }
}
