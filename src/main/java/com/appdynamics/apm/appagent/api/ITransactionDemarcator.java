package com.appdynamics.apm.appagent.api;

/**
 * Lets instrumented code mark where a transaction or an external call starts and ends on the current thread.
 */
public interface ITransactionDemarcator {

    String beginOriginatingTransactionAndAddCurrentThread(String transactionName, Object source);

    void endOriginatingTransactionAndRemoveCurrentThread();

    String beginContinuingTransactionAndAddCurrentThread(String transactionId, Object source);

    void endContinuingTransactionAndRemoveCurrentThread();

    void removeCurrentThreadFromTransaction(String transactionId, Throwable error);

    String beginExternalCall(String callName, String displayName, boolean async);

    void endExternalCall(boolean failed, Throwable error);
}
