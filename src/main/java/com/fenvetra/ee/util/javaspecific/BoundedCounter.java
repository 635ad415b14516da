/*
 * An AtomicCounter under three names: nextCount returns the value after incrementAndGet, while
 * getPeriodCount and getIntervalCount are both the same plain get.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.AtomicCounter;

/** The agent's counter: an {@link AtomicCounter} starting at the given value (0 by default). */
public class BoundedCounter extends AtomicCounter {

    public BoundedCounter() {
        this(0);
    }

    public BoundedCounter(int initialValue) {
        super(initialValue);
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
