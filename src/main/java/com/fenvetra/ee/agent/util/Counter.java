/*
 * The count and the recorded values are independent: increment never records and add never counts.
 * All methods lock on the instance.
 */
package com.fenvetra.ee.agent.util;

import java.util.ArrayList;
import java.util.List;

/** A count, and the values recorded with it. */
public class Counter {

    private int count;
    private final List<Integer> values = new ArrayList<Integer>();

    public Counter() {
        this(0);
    }

    public Counter(int count) {
        this.count = count;
    }

    public synchronized int increment() {
        return ++count;
    }

    public synchronized void add(int value) {
        values.add(value);
    }

    public synchronized int size() {
        return values.size();
    }

    /** The first {@code maxItems} recorded values as {@code [a, b, ...]}. */
    public synchronized String format(int maxItems) {
        // Values [1, 2, 3] with maxItems 2 give "[1, 2]..."; with maxItems 3 or more, "[1, 2, 3]".
        List<Integer> shown = values.size() > maxItems ? values.subList(0, maxItems) : values;
        return shown + (values.size() > maxItems ? "..." : "");
    }
}
