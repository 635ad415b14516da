package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.ErrorSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ThrowableErrorEvent;

/** A throwable the agent saw, kept as a snapshot with the message it was reported with and the id it got. */
public class LoggedThrowable {
    private final ErrorSnapshot snapshot;
    private final String message;
    private volatile long errorId;
    private volatile ThrowableErrorEvent errorEvent;

    public LoggedThrowable(Throwable throwable, String message) {
        this.snapshot = new ErrorSnapshot(throwable);
        this.message = message != null ? message : snapshot.getMessage();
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

    public ThrowableErrorEvent getErrorEvent() {
        return errorEvent;
    }

    public void setStackTraceEvent(ThrowableErrorEvent event) {
        this.errorEvent = event;
    }
}
