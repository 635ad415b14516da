/*
 * Tracks running asynchronous transactions in a concurrent map used as a set, and each
 * correlation's completion time in a WeakHashMap guarded by synchronizing on it. Pending work is
 * counted by scanning every running transaction, so each count takes time linear in the number
 * running. A completion time is written when a correlation's last transaction unregisters, when a
 * dropped correlation is processed, or when endAsyncTransaction ends it. Weak keys let an entry go
 * once nothing else references the correlation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.util.AgentIdentity;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The asynchronous transactions begun and not yet ended, and for each correlation when the last of its
 * asynchronous transactions ended.
 */
public class AsyncTransactionTracker {

    private final Map<TransactionContext, Boolean> running = new ConcurrentHashMap<TransactionContext, Boolean>();
    private final Map<TransactionContext2, Long> completed = new WeakHashMap<TransactionContext2, Long>();

    public void register(TransactionContext transaction) {
        running.put(transaction, Boolean.TRUE);
    }

    public void unregister(TransactionContext transaction) {
        running.remove(transaction);
        TransactionContext2 correlation = transaction.getCorrelation();
        // The count runs after the removal, so zero means this was the last transaction. Example:
        // with two running under correlation c, the first unregister counts 1 and writes nothing,
        // and the second counts 0 and records the time.
        if (correlation != null && countPending(correlation) == 0L) {
            synchronized (completed) {
                completed.put(correlation, AgentIdentity.currentTime());
            }
        }
    }

    /** A correlation whose hand-off was dropped: no transaction will continue it, so it counts as complete now. */
    public void process(TransactionContext2 correlation) {
        synchronized (completed) {
            completed.put(correlation, AgentIdentity.currentTime());
        }
    }

    /**
     * A method that ends the asynchronous work of the correlation ran: it ends now when forced, else once none of
     * its transactions runs. @return when it ended, or -1 when it did not
     */
    public long endAsyncTransaction(TransactionContext2 correlation, boolean force) {
        // Without force, returns -1 while any transaction of the correlation still runs; with
        // force, it records the current time even then.
        if (!force && countPending(correlation) > 0L) {
            return -1L;
        }
        long now = AgentIdentity.currentTime();
        synchronized (completed) {
            completed.put(correlation, now);
        }
        return now;
    }

    /** How many asynchronous transactions of the correlation still run. */
    public long countPending(TransactionContext2 correlation) {
        long count = 0L;
        for (TransactionContext transaction : running.keySet()) {
            // equals is called on the argument, so a null correlation argument throws
            // NullPointerException, while running transactions that have no correlation are simply
            // skipped.
            if (correlation.equals(transaction.getCorrelation())) {
                count++;
            }
        }
        return count;
    }

    /** When the last asynchronous transaction of the correlation ended, or -1 while one still runs or none ran. */
    public long getCompletionTime(TransactionContext2 correlation) {
        // A later start of the same correlation hides an earlier completion time until that
        // transaction also ends.
        if (countPending(correlation) > 0L) {
            return -1L;
        }
        synchronized (completed) {
            Long time = completed.get(correlation);
            return time == null ? -1L : time.longValue();
        }
    }
}
