/*
 * Counts requests and tracks a flush generation alongside the count. clear() bumps flushCount
 * under the instance lock before delegating to the superclass. flushIfUnchanged decrements the
 * active count and the matching time bucket only when the caller's remembered generation still
 * matches. Callers read getFlushCount() first and pass it back later, so decrements for requests
 * begun before a clear are dropped instead of pulling the fresh counts down.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CallStackRequestCounter extends RequestCounter {
    private static final Logger LOG;
    /**
     * Volatile so that the unlocked pre-check in flushIfUnchanged sees increments made by clear()
     * on other threads.
     */
    private volatile long flushCount;

    static {
        char[] buf = "".toCharArray();
        int idx = 0;

        int end;
        for (end = buf.length; idx < (end = end); ++idx) {
            int mask = 0;
            switch (idx % 5) {
                case 0:
                    mask = 118;
                    break;
                case 1:
                    mask = 90;
                    break;
                case 2:
                    mask = 41;
                    break;
                case 3:
                    mask = 58;
                    break;
                default:
                    mask = 56;
            }

            buf[idx] = (char) (buf[idx] ^ mask);
        }

        LOG = Logger.getLogger(new String(buf).intern());
    }

    public CallStackRequestCounter(RequestCounter.Type counterType) {
        super(counterType);
    }

    public long getFlushCount() {
        return this.flushCount;
    }

    public void flushIfUnchanged(long numElements, long lastFlushCount) {
        // Checked once without the lock to skip locking after a clear. It is checked again inside
        // the lock because clear() may run between the two checks.
        if (lastFlushCount == this.flushCount) {
            synchronized (this) {
                if (lastFlushCount == this.flushCount) {
                    this.activeCount.decrement();
                    this.buckets.forTime(numElements).decrement();
                }
            }
        }

        // The debug description is logged whether or not the decrement was applied.
        if (LOG.isDebugEnabled()) {
            LOG.debug(this.describe(numElements));
        }
    }

    @Override
    protected void clear() {
        synchronized (this) {
            ++this.flushCount;
            super.clear();
        }
    }
}
