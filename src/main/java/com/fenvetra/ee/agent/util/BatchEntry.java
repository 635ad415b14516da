/*
 * Wraps one int in an AtomicInteger so it can be raised from several threads at once; every getter
 * reads the same current value.
 */
package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicInteger;

/** An int (an id, a code or a count of occurrences) that compares and hashes by its current value. */
public final class BatchEntry {

    private final AtomicInteger value;

    public BatchEntry(int value) {
        this.value = new AtomicInteger(value);
    }

    public int get() {
        return value.get();
    }

    public int getValue() {
        return value.get();
    }

    public int getId() {
        return value.get();
    }

    public int getCount() {
        return value.get();
    }

    public int getNthOccurrence() {
        return value.get();
    }

    public int increment() {
        return value.incrementAndGet();
    }

    /**
     * Equality and hash follow the live value, so an entry must not be incremented while it keys a
     * hash map or set, or lookups by its new value miss it.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BatchEntry && ((BatchEntry) o).get() == get();
    }

    @Override
    public int hashCode() {
        return get();
    }

    @Override
    public String toString() {
        return String.valueOf(get());
    }
}
