/*
 * An array that doubles when full, guarded by the instance lock.
 */
package com.fenvetra.ee.agent.util;

import java.util.Arrays;

/** A growing list of ids kept as plain longs. */
public class IdCollection {

    private long[] ids = new long[4];
    private int size;

    public synchronized void add(long id) {
        if (size == ids.length) {
            // The array starts at 4 slots, so it grows 4, 8, 16.
            ids = Arrays.copyOf(ids, size * 2);
        }
        ids[size++] = id;
    }

    public synchronized int size() {
        return size;
    }

    public synchronized long[] toArray() {
        return Arrays.copyOf(ids, size);
    }
}
