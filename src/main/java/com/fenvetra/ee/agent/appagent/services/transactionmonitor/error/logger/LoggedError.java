/*
 * An immutable triple: a stored exception, a label and an int position, all set once in the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/** An error to report from a stored exception, with the label the user gave it and its position. */
public class LoggedError {
    private final StoredException exception;
    private final String userLabel;
    /**
     * Kept apart from the exception's own position; nothing here ties the two together.
     */
    private final int position;

    public LoggedError(StoredException exception, String userLabel, int position) {
        this.exception = exception;
        this.userLabel = userLabel;
        this.position = position;
    }

    public StoredException getException() {
        return exception;
    }

    public String getUserLabel() {
        return userLabel;
    }

    public int getPosition() {
        return position;
    }
}
