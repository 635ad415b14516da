/*
 * Declares begin and end calls for originating and continuing transactions on the calling thread,
 * and for external calls within them. Begin methods take names or ids and return a string, and a
 * thread can leave a transaction with a message and an error.
 */
package com.appdynamics.apm.appagent.api;

/**
 * Lets instrumented code mark where a transaction or an external call starts and ends on the current thread.
 */
public interface ITransactionDemarcator {

    String beginOriginatingTransactionAndAddCurrentThread(String transactionName, String headerValue);

    boolean endOriginatingTransactionAndRemoveCurrentThread();

    String beginContinuingTransactionAndAddCurrentThread(String transactionId, String headerValue);

    boolean endContinuingTransactionAndRemoveCurrentThread();

    boolean removeCurrentThreadFromTransaction(String message, Throwable error);

    String beginExternalCall(String callName, String displayName, boolean async);

    void endExternalCall(boolean success, String details);
}
