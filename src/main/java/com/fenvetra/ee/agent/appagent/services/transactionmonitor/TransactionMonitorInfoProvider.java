/*
 * Keeps two running totals in AtomicLongs and, only while detail mode is on, a count per
 * transaction name in a concurrent map. Turning detail mode off discards the per-name counts. Only
 * the first instance of each name is logged, at debug level.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/** Counts the transactions the monitor starts and continues and, in detail mode, the instances of each. */
class TransactionMonitorInfoProvider implements TransactionCounters {

    private final Logger logger;
    private final TransactionMonitor transactionMonitor;
    private final AtomicLong startedTransactions = new AtomicLong();
    private final AtomicLong continuingTransactions = new AtomicLong();
    private final ConcurrentMap<String, AtomicLong> transactionCounts = new ConcurrentHashMap<String, AtomicLong>();
    private volatile boolean detailMode;

    TransactionMonitorInfoProvider(Logger logger, TransactionMonitor transactionMonitor) {
        this.logger = logger;
        this.transactionMonitor = transactionMonitor;
    }

    public void incrementNumberOfStartedTransactions(int numberOfStartedTransactions) {
        startedTransactions.addAndGet(numberOfStartedTransactions);
    }

    public void incrementNumberOfContinuingTransactions(int numberOfContinuedTransactions) {
        continuingTransactions.addAndGet(numberOfContinuedTransactions);
    }

    public void setDetailMode(boolean detailMode) {
        this.detailMode = detailMode;
        if (!detailMode) {
            // Cleared on switch-off, so switching detail mode on again counts every name from
            // zero.
            transactionCounts.clear();
        }
    }

    public boolean isDetailMode() {
        return detailMode;
    }

    public void incrementTranCount(String transactionName) {
        if (!detailMode || transactionName == null) {
            return;
        }
        // Tries a plain get first, then putIfAbsent. When two threads add the same name at once,
        // the loser gets the winner's counter back and uses it, so no increment is lost.
        AtomicLong count = transactionCounts.get(transactionName);
        if (count == null) {
            AtomicLong created = new AtomicLong();
            count = transactionCounts.putIfAbsent(transactionName, created);
            if (count == null) {
                count = created;
            }
        }
        // Example: the first call for a name moves its count from 0 to 1 and logs; the second call
        // makes it 2 and logs nothing.
        if (count.incrementAndGet() == 1L && logger.isDebugEnabled()) {
            logger.debug("first instance of transaction " + transactionName + " in " + transactionMonitor);
        }
    }
}
