/*
 * Checked exception that adds no state or behavior; its four constructors pass the message and
 * cause straight to Exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

public class TransactionMonitorException extends Exception {

    public TransactionMonitorException() {
    }

    public TransactionMonitorException(String message) {
        super(message);
    }

    public TransactionMonitorException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransactionMonitorException(Throwable cause) {
        super(cause);
    }
}
