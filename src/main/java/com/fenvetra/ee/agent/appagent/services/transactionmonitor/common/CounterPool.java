/*
 * Hands out one counter per wall-clock minute under a lock, replacing it whenever a time falls in
 * another minute.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.spi.AtomicCounter;

/** Counters by minute: the counter of the minute a time falls in, begun afresh when a new minute starts. */
public class CounterPool {

    private static final long MINUTE_MILLIS = 60000L;

    private long minute = -1L;
    private AtomicCounter counter = new BoundedCounter(0);

    public synchronized AtomicCounter forTime(long currentTimeMillis) {
        // 125000 and 179999 both give minute 2, and 180000 gives 3; a time moving backwards also
        // starts a fresh counter.
        long current = currentTimeMillis / MINUTE_MILLIS;
        if (current != minute) {
            minute = current;
            counter = new BoundedCounter(0);
        }
        return counter;
    }

    synchronized void reset() {
        minute = -1L;
        counter = new BoundedCounter(0);
    }
}
