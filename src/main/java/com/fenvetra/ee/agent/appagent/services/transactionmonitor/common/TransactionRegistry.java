package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

public interface TransactionRegistry extends ErrorSubsystem {

    void store(TransactionKey tranKey, TransactionContext2 txCtx);

    TransactionContext2 findInstance(String lookaheadKey);

    String resolveKey(TransactionContext2 txCtx, String keyArray);

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 createRecord(TransactionContext2 txCtx);

    TransactionContext2 lookup(TransactionKey key);

    boolean contains(TransactionContext2 txCtx);

    boolean isRegistered(String key);

    String describe(TransactionContext2 txCtx);

    String getName();

    @Deprecated
    void storeLegacy(String keys, String keysLookaheadPattern, TransactionContext2 txCtx);

    void storeRecord(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 txCtx, String keys, TransactionContext2 ctx);
}
