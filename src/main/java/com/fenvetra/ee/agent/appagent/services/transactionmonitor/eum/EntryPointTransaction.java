/*
 * Adapts the agent's transaction context to the EUM run view. It forwards the id, the ended state
 * and the manager link, and computes the duration and the estimate anew on each call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetrics;

/**
 * The business transaction run that an entry point of the current thread started.
 */
class EntryPointTransaction implements BusinessTransaction2 {

    private final TransactionContext2 transaction;

    EntryPointTransaction(TransactionContext2 transaction) {
        this.transaction = transaction;
    }

    public long getId() {
        return transaction.getBusinessTransactionId();
    }

    public boolean isEnded() {
        return transaction.isEnded();
    }

    public void setEumManager(EumTransactionManager manager) {
        transaction.setEumContext(manager);
    }

    public long getDuration() {
        // Wall-clock time, so the value grows on every call and can jump if the system clock is
        // reset.
        return System.currentTimeMillis() - transaction.getStartTime();
    }

    /** The transaction's average response time of the last minute, while it has one. */
    public Long getEstimatedResponseTime() {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2 bt = transaction.getBusinessTransaction();
        TransactionMetrics metrics = bt == null ? null : bt.getMetrics();
        // With no business transaction, no metrics or no counted call there is no average to give;
        // null then means unknown, not zero.
        if (metrics == null || metrics.getCallCount() == 0) {
            return null;
        }
        return Long.valueOf(metrics.getAverageResponseTime());
    }
}
