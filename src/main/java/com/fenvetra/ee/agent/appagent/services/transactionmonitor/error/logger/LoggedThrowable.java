/*
 * Wraps a throwable together with an ErrorSnapshot taken once at construction and a report
 * message. It also holds two values set later: the error id and the error event. Both are
 * volatile, so a value set on one thread is visible to readers on others. The static formatters
 * render one snapshot of a chain, by its toString or by its class name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.ErrorSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ThrowableErrorEvent;

/** A throwable the agent saw, kept as a snapshot with the message it was reported with and the id it got. */
public class LoggedThrowable {
    private final Throwable throwable;
    private final ErrorSnapshot snapshot;
    private final String message;
    private volatile long errorId;
    private volatile ThrowableErrorEvent errorEvent;

    public LoggedThrowable(Throwable throwable, String message) {
        this.throwable = throwable;
        this.snapshot = new ErrorSnapshot(throwable);
        // A null message falls back to the snapshot's message, which is read once here.
        this.message = message != null ? message : snapshot.getMessage();
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public ErrorSnapshot getSnapshot() {
        return snapshot;
    }

    public String getMessage() {
        return message;
    }

    public String getClassName() {
        return snapshot.getClassName();
    }

    public long getErrorId() {
        return errorId;
    }

    public void setErrorId(long errorId) {
        this.errorId = errorId;
    }

    /** The entry of one throwable of a chain in a report: its class and message. */
    public static String formatEntry(ErrorSnapshot snapshot) {
        return snapshot.toString();
    }

    /** The type of one throwable of a chain in a report. */
    public static String formatType(ErrorSnapshot snapshot) {
        return snapshot.getClassName();
    }

    public ThrowableErrorEvent getErrorEvent() {
        return errorEvent;
    }

    public void setStackTraceEvent(ThrowableErrorEvent event) {
        this.errorEvent = event;
    }
}
