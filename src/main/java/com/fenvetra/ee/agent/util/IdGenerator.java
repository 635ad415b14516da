/*
 * The first call returns 1; after Integer.MAX_VALUE calls the counter wraps to negative numbers.
 */
package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicInteger;

/** Numbers unique within this JVM, counting up from 1. */
public class IdGenerator {

    private static final AtomicInteger sequence = new AtomicInteger();

    public static int nextId() {
        return sequence.incrementAndGet();
    }
}
