/*
 * Sums with an AtomicLong so parts may add from several threads; add returns the new total.
 */
package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicLong;

/** The CPU time a transaction has used, summed from its parts. */
public class CpuTimeTracker {

    private final AtomicLong total = new AtomicLong();

    public long add(long cpuTime) {
        return total.addAndGet(cpuTime);
    }
}
