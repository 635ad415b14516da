/*
 * Wraps one final long; every accessor returns it, and equality, hash and text follow it.
 */
package com.fenvetra.ee.agent.util;

/** An immutable long (an id, or the time an entry was made), usable as a map key or value. */
public final class ComponentKey {

    private final long value;

    public ComponentKey(long value) {
        this.value = value;
    }

    /**
     * Boxes the value on each call.
     */
    public Long getId() {
        return Long.valueOf(value);
    }

    public long getValue() {
        return value;
    }

    public long getTimestamp() {
        return value;
    }

    public long a() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComponentKey && ((ComponentKey) o).value == value;
    }

    @Override
    public int hashCode() {
        // Folds the high half into the low as Long.hashCode does: 1L << 32 hashes to 1.
        return (int) (value ^ (value >>> 32));
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
