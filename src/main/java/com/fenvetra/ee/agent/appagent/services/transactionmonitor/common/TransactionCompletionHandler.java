/*
 * Gathers the entry interceptors that joined one transaction and ends that transaction once.
 * register starts the transaction's cache map for the first interceptor only. complete clears the
 * list; if it is given this handler's own context and that context has a business transaction, it
 * finishes the transaction in the cache map, reports errors not already marked, and calls
 * TransactionMonitor.onTransactionEnd. Last, it marks the record ended. Both methods synchronize
 * on the handler, so a registration cannot interleave with the end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

import java.util.ArrayList;
import java.util.List;

/** The entry interceptors that started a transaction, and the end of the transaction once they are done with it. */
public class TransactionCompletionHandler {

    private final List<BaseTransactionInterceptor> interceptors = new ArrayList<BaseTransactionInterceptor>(1);

    private final TransactionContext transaction;

    public TransactionCompletionHandler(TransactionContext transaction) {
        this.transaction = transaction;
    }

    /** The interceptor started the transaction: the first one starts its clock. */
    public synchronized void register(BaseTransactionInterceptor interceptor) {
        // Only the first registration starts the cache map; later interceptors of the same
        // transaction are just added to the list.
        if (interceptors.isEmpty()) {
            transaction.getCacheMap().start(interceptor);
        }
        interceptors.add(interceptor);
    }

    /**
     * Ends the transaction: its time and call go to the metrics of its business transaction (which gives it its user
     * experience), its errors are reported, and the record, when given, is marked done.
     * @return the ordinal of the user experience the transaction ended with
     */
    public synchronized int complete(TransactionContext2 context, TransactionRecord record) {
        // The list is cleared first, so a register after complete counts as a first registration
        // again and restarts the cache map.
        interceptors.clear();
        // Identity comparison: a context other than the one this handler was built for is not
        // finished here, though its record is still marked ended and its user experience still
        // read.
        if (context == transaction && transaction.getBusinessTransaction() != null) {
            transaction.getCacheMap().finishTransaction(transaction, record);
            if (transaction.getErrors() != null && !transaction.isErrorMarked()) {
                AgentContext.getInstance().reportErrors(transaction, transaction.getBusinessTransactionId());
            }
            TransactionMonitor.onTransactionEnd(transaction);
        }
        if (record != null) {
            record.markEnded();
        }
        RequestUserExperience experience = context.getUserExperience();
        // A null user experience counts as NORMAL, so the result is always a valid ordinal. A null
        // context makes this line throw.
        return (experience == null ? RequestUserExperience.NORMAL : experience).ordinal();
    }
}
