/*
 * Keeps counters of ended transactions: all calls, plus normal, slow, very slow and stalled ones,
 * each bumped by its own record method. Every record call first goes through the webOnly filter,
 * so one instance can count all transactions and another only web entry points. No method here
 * resets the counters; the getters read their current totals.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts of the ended transactions of the agent by how their response time compared with their thresholds, counted
 * for all transactions or for those of web entry points only.
 */
public class ResponseTimeStats {

    private final boolean webOnly;
    /**
     * Atomic, so transactions ending on many threads can count at the same time without locks.
     */
    private final AtomicLong calls = new AtomicLong();
    private final AtomicLong normal = new AtomicLong();
    private final AtomicLong slow = new AtomicLong();
    private final AtomicLong verySlow = new AtomicLong();
    private final AtomicLong stalls = new AtomicLong();

    public ResponseTimeStats(boolean webOnly) {
        this.webOnly = webOnly;
    }

    public void recordResponseTime(int responseTime, TransactionContext2 transaction) {
        if (counts(transaction)) {
            calls.incrementAndGet();
        }
    }

    public void recordNormal(int responseTime, TransactionContext2 transaction) {
        if (counts(transaction)) {
            normal.incrementAndGet();
        }
    }

    public void recordSlow(TransactionContext2 transaction) {
        if (counts(transaction)) {
            slow.incrementAndGet();
        }
    }

    public void recordVerySlow(TransactionContext2 transaction) {
        if (counts(transaction)) {
            verySlow.incrementAndGet();
        }
    }

    public void recordStall(TransactionContext2 transaction) {
        if (counts(transaction)) {
            stalls.incrementAndGet();
        }
    }

    public long getCallCount() {
        return calls.get();
    }

    public long getNormalCount() {
        return normal.get();
    }

    public long getSlowCount() {
        return slow.get();
    }

    public long getVerySlowCount() {
        return verySlow.get();
    }

    public long getStallCount() {
        return stalls.get();
    }

    /**
     * Without webOnly, everything counts. Otherwise a transaction with no business transaction is
     * not counted, and its entry point type is never read. For example, a SERVLET transaction
     * counts, while any type outside the four web types does not.
     */
    private boolean counts(TransactionContext2 transaction) {
        if (!webOnly) {
            return true;
        }
        TransactionEntryPointType type = transaction.getBusinessTransaction() == null ? null : transaction.getEntryPointType();
        if (type == null) {
            return false;
        }
        switch (type) {
            case SERVLET:
            case ASP_DOTNET:
            case PHP_WEB:
            case PYTHON_WEB:
                return true;
            default:
                return false;
        }
    }
}
