package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * What an interceptor found at a transaction's entry point: the data a transaction is named and matched from.
 */
public interface TransactionContext3 {

    /** @return true when the entry point runs apart from the transaction of the calling tier */
    boolean isDetached();
}
