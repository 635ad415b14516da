package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.AtomicCounter;

/**
 * The agent's counter: an {@link AtomicCounter} starting at the given value (0 by default), whose {@link #next}
 * stops at {@code Integer.MAX_VALUE} instead of wrapping past it.
 */
public class BoundedCounter extends AtomicCounter {

    public BoundedCounter() {
        this(0);
    }

    public BoundedCounter(int initialValue) {
        super(initialValue);
    }

    @Override
    public int next() {
        return updateAndGet(value -> value == Integer.MAX_VALUE ? value : value + 1);
    }

    public int nextCount() {
        return incrementAndGet();
    }

    public int getPeriodCount() {
        return get();
    }

    public int getIntervalCount() {
        return get();
    }
}
