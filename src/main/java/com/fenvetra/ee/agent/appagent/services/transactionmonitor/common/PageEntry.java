/*
 * An immutable record of a watched transaction: its key, its start time, how it is to be ended,
 * and the thread context state to restore. The fields are package-visible so they can be read
 * directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContextState;

/** A transaction the reaper watches: when it was started, how it is to be ended, and the thread state to restore. */
class PageEntry {

    final TransactionKey key;
    final boolean transaction;
    final boolean endOldTransaction;
    final long createdAt;
    final ThreadContextState applicationKey;

    PageEntry(StaleTransactionReaper owner, TransactionKey key, boolean async, boolean endOldTransaction, long createdAt,
              ThreadContextState applicationKey) {
        this.key = key;
        // The async argument is stored in the field named transaction, which toString prints as
        // async.
        this.transaction = async;
        this.endOldTransaction = endOldTransaction;
        this.createdAt = createdAt;
        this.applicationKey = applicationKey;
    }

    @Override
    public String toString() {
        return "PageEntry[" + key + ", async=" + transaction + ", createdAt=" + createdAt + "]";
    }
}
