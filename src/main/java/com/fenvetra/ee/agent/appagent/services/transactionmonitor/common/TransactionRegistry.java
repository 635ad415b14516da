/*
 * Declares the operations of a registry of transaction contexts, extending the ErrorSubsystem
 * contract. The registry stores, looks up, tests and removes contexts keyed by a TransactionKey or
 * by strings. It can also derive a TransactionContext2 record from a context, describe a context,
 * report its own name and be disposed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;

public interface TransactionRegistry extends ErrorSubsystem {

    void store(TransactionKey tranKey, TransactionContext txCtx);

    TransactionContext findInstance(String lookaheadKey);

    String resolveKey(TransactionContext txCtx, String keyArray);

    TransactionContext2 createRecord(TransactionContext txCtx);

    TransactionContext lookup(TransactionKey key);

    boolean contains(TransactionContext txCtx);

    boolean isRegistered(String key);

    String describe(TransactionContext txCtx);

    String getName();

    @Deprecated
    void storeLegacy(String keys, String keysLookaheadPattern, TransactionContext txCtx);

    void dispose();

    void storeRecord(TransactionContext2 txCtx, String keys, TransactionContext ctx);

    void remove(TransactionContext2 txCtx);
}
