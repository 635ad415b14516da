/*
 * An AtomicInteger under the agent's names: add is addAndGet and returns the new value, and
 * getValue is get.
 */
package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.atomic.AtomicInteger;

/** An int counter shared between threads. */
public class AtomicIntValue extends AtomicInteger {

    private static final long serialVersionUID = 1L;

    public AtomicIntValue(int initialValue) {
        super(initialValue);
    }

    public int add(int delta) {
        return addAndGet(delta);
    }

    public int getValue() {
        return get();
    }
}
