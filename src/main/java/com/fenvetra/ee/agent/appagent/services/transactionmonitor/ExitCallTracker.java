/*
 * Assigns sequential ids to exit call names under a size cap and counts the names that don't fit.
 * getCorrelationId is the only method that adds names. The find and lookup methods only read, and
 * the static accessors expose the refused count, the cap and the logger within the package.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Gives each exit call name the interceptors correlate by a numeric id, up to a maximum count of names; the names
 * refused beyond it are counted, and the count reporter warns of them.
 */
public class ExitCallTracker {

    private static final Logger LOG = Logger.getLogger(ExitCallTracker.class.getName());

    private final ConcurrentHashMap<String, Long> ids = new ConcurrentHashMap<String, Long>();
    private final AtomicLong nextId = new AtomicLong();
    private final AtomicInteger refused = new AtomicInteger();
    private final int maxCount;

    public ExitCallTracker(int maxCount) {
        this.maxCount = maxCount;
    }

    /** The id of the name, given now when the name is new; null when the name is new and the maximum is reached. */
    public Long getCorrelationId(String name) {
        // A lock-free fast path for names already known. The lock below makes the size check and
        // the insert one step, so two threads can neither exceed the cap nor give a name two ids.
        Long id = ids.get(name);
        if (id != null) {
            return id;
        }
        synchronized (ids) {
            id = ids.get(name);
            if (id == null) {
                if (ids.size() >= maxCount) {
                    refused.incrementAndGet();
                    return null;
                }
                // Ids start at 1. With maxCount 2, a gets 1, b gets 2, c gets null and the refused
                // count becomes 1, and a asked for again still gets 1. A maxCount of 0 or less
                // refuses every name.
                id = Long.valueOf(nextId.incrementAndGet());
                ids.put(name, id);
            }
            return id;
        }
    }

    /** The id the name was given, or null when it has none. */
    public Long findCorrelationId(String name) {
        return ids.get(name);
    }

    public Long lookupExitCallId(String name) {
        return ids.get(name);
    }

    static int getCount(ExitCallTracker tracker) {
        return tracker.refused.get();
    }

    static void setCount(ExitCallTracker tracker, int count) {
        tracker.refused.set(count);
    }

    static int getMaxCount(ExitCallTracker tracker) {
        return tracker.maxCount;
    }

    static Logger getLogger() {
        return LOG;
    }
}
