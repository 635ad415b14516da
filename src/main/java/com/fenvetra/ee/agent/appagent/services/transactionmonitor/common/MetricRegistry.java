/*
 * Counts the transactions started with debugging, per business transaction id, in a concurrent map
 * of atomic counters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** How many transactions of each business transaction were started with debugging asked for, by its id. */
public class MetricRegistry {

    private final Map<Long, AtomicLong> debugTransactions = new ConcurrentHashMap<Long, AtomicLong>();

    public void recordDebugTransaction(long businessTransactionId) {
        AtomicLong count = debugTransactions.get(businessTransactionId);
        if (count == null) {
            AtomicLong added = new AtomicLong();
            // putIfAbsent makes two threads that both missed agree on one counter: the loser drops
            // its own and uses the winner's. The cast holds because the field is created as a
            // ConcurrentHashMap.
            count = ((ConcurrentHashMap<Long, AtomicLong>) debugTransactions).putIfAbsent(businessTransactionId, added);
            if (count == null) {
                count = added;
            }
        }
        count.incrementAndGet();
    }
}
