/*
 * Immutable holder: the class name, message, trace and position are set once and returned exactly
 * as given.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/** An exception reported by an agent of another language: its class, message, stack trace and place in the chain. */
public class StoredException {
    private final String className;
    private final String message;
    /**
     * getStackTrace returns this same array, one trace entry per string.
     */
    private final String[] stackTrace;
    private final int position;

    public StoredException(String className, String message, String[] stackTrace, int position) {
        this.className = className;
        this.message = message;
        this.stackTrace = stackTrace;
        this.position = position;
    }

    public String getClassName() {
        return className;
    }

    public String getMessage() {
        return message;
    }

    public String[] getStackTrace() {
        return stackTrace;
    }

    public int getPosition() {
        return position;
    }
}
