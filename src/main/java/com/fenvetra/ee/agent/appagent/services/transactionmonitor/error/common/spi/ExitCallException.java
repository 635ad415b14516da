/*
 * A checked exception carrying only a message, used to record an application's own failed exit
 * call as an error.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/** Stands for the failure an application reports on its own exit call, so the call is recorded as in error. */
public class ExitCallException extends Exception {

    public ExitCallException(String message) {
        super(message);
    }
}
