/*
 * A static helper that only sets the ended flag on a transaction; it does not check for null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/** Marks a transaction as ending, so that calls still running on other threads stop adding to it. */
final class TransactionEndHandler {

    private TransactionEndHandler() {
    }

    static void handle(TransactionContext2 transaction) {
        transaction.setEnded(true);
    }
}
