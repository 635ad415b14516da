/*
 * Copies a transaction record's request onto a transaction as its entry point. This happens only
 * when the transaction has no entry point yet and the request is also a TransactionContext3.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;

/** Hands the request of the record a transaction started on to the transaction, as its entry point. */
public final class HttpPropagator {

    private HttpPropagator() {
    }

    public static void propagate(TransactionContext2 transaction, TransactionRecord record) {
        // A null record leaves nothing to copy. An entry point that is already set is kept, so the
        // first record propagated wins and later calls change nothing.
        if (record == null || transaction.getEntryPoint() != null) {
            return;
        }
        HttpRequestData request = record.getRequest();
        // A request that is not a TransactionContext3 is skipped silently, and the entry point
        // then stays null.
        if (request instanceof TransactionContext3) {
            transaction.setEntryPoint((TransactionContext3) request);
        }
    }
}
