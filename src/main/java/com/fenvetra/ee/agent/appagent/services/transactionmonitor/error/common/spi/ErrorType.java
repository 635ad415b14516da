/*
 * Lists the kinds of error event the subclasses report through getErrorType.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/** The kind of an error event: a throwable, a stack trace, a logged message, or an error of the agent itself. */
public enum ErrorType {
    THROWABLE,
    STACK_TRACE,
    LOGGER_MESSAGE,
    AGENT_INTERNAL_ERROR
}
