package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** Thrown when the transaction definitions of the configuration cannot be applied. */
public class TransactionConfigException extends Exception {

    public TransactionConfigException(String message) {
        super(message);
    }

    public TransactionConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
