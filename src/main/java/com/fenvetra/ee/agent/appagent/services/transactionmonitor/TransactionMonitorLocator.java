/*
 * Static lookup that forwards to TransactionMonitorService4.getTransactionMonitor, the same source
 * TransactionMonitor.getInstance uses, so both return the same monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/** Finds the transaction monitor for code that is not handed one. */
public final class TransactionMonitorLocator {

    private TransactionMonitorLocator() {
    }

    public static TransactionMonitor getMonitor() {
        return TransactionMonitorService4.getTransactionMonitor();
    }
}
