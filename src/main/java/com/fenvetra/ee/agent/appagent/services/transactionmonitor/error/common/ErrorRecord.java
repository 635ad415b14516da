/*
 * Builds a throwable-type error event from an exception another agent reported. The name is the
 * user label if present, otherwise the class name. The message becomes the description and the
 * stack frames are joined into the detail.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggedError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.StoredException;

/**
 * The error event of an exception an agent of another language reported: named by the user's label or the
 * exception class, described by its message, with its stack trace as detail.
 */
public class ErrorRecord extends ExcludedThrowableEvent {
    private volatile boolean discardable;

    public ErrorRecord(LoggedError error) {
        super(error);
        StoredException exception = error.getException();
        // A non-null label always wins, even an empty one; the class name is used only when the
        // label is null.
        this.name = error.getUserLabel() != null ? error.getUserLabel() : exception.getClassName();
        this.description = exception.getMessage();
        // Frames are joined with a newline between them, so ["a", "b"] gives "a\nb". Without a
        // frame array the detail stays null, while an empty array gives an empty string.
        String[] frames = exception.getStackTrace();
        if (frames != null) {
            StringBuilder sb = new StringBuilder();
            for (String frame : frames) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(frame);
            }
            this.detail = sb.toString();
        }
    }

    public ErrorType getErrorType() {
        // Reported as a throwable, unlike its base, which covers events that are not stack traces.
        return ErrorType.THROWABLE;
    }

    /** Marks the event as one that may be dropped, as when no error reporter is there to take it. */
    public void setDiscardable(boolean discardable) {
        this.discardable = discardable;
    }
}
