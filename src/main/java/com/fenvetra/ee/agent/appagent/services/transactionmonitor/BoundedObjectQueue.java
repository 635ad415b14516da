/*
 * Extends a bounded queue so that an entry it refuses is passed to a callback with a marker text
 * before offer reports failure.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.collections.bounded.BoundedQueue;

/**
 * A bounded queue of statistics entries: an entry offered while it is full is handed to the overflow callback
 * instead, so that it is traced rather than silently lost.
 */
class BoundedObjectQueue<E> extends BoundedQueue<E> implements ObjectQueue<E> {

    private static final String OVERFLOW_MARK = "statistics queue full, entry not aggregated: ";

    private final LoggerAdapter logger;
    private final ValueCallback overflow;

    BoundedObjectQueue(int capacity, LoggerAdapter logger, ValueCallback overflow) {
        super(capacity);
        this.logger = logger;
        this.overflow = overflow;
    }

    @Override
    public boolean offer(E entry) {
        if (super.offer(entry)) {
            return true;
        }
        // The callback runs only while trace logging is on; otherwise a refused entry shows up
        // only as the false result.
        if (logger.isTraceEnabled()) {
            overflow.onValue(entry, OVERFLOW_MARK);
        }
        // False tells the caller that the entry was not queued.
        return false;
    }
}
