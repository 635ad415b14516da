/*
 * Answers, for the current thread, whether the transaction monitor's context holds an active
 * transaction; a non-instantiable holder of one static check.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;

/** Tells the RMI exit interceptors whether the current thread runs a transaction. */
final class CallMapFactory {

    private CallMapFactory() {
    }

    static boolean isActive() {
        return TransactionMonitorService4.getContext().getActiveTransaction() != null;
    }
}
