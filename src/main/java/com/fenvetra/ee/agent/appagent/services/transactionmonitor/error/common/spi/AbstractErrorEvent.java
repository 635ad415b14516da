/*
 * Holds the common state every error event carries: the source, the time, the marks, the request
 * sequence, the error id, the status code and the specific-match flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;

/** Base of the error events: keeps the time, marks and request sequence every event carries. */
public abstract class AbstractErrorEvent implements ErrorInfo {
    protected final Object source;
    /**
     * Stamped when the event is created; setTime replaces it.
     */
    private volatile long time = System.currentTimeMillis();
    private volatile boolean marked;
    private volatile boolean fromErrorLogger;
    private volatile int requestSequence;
    /**
     * Holds -1 until an id is assigned through setErrorId.
     */
    private volatile long errorId = -1L;
    /**
     * Each field is volatile, so a write on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile int statusCode;
    private volatile boolean specificMatch;

    protected AbstractErrorEvent(Object source) {
        this.source = source;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long when) {
        this.time = when;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isFromErrorLogger() {
        return fromErrorLogger;
    }

    public void setFromErrorLogger(boolean fromErrorLogger) {
        this.fromErrorLogger = fromErrorLogger;
    }

    public int getRequestSequence() {
        return requestSequence;
    }

    public void setRequestSequence(int requestSequence) {
        this.requestSequence = requestSequence;
    }

    public long getErrorId() {
        return errorId;
    }

    public void setErrorId(long errorId) {
        this.errorId = errorId;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setSpecificMatch(boolean specificMatch) {
        this.specificMatch = specificMatch;
    }

    public String getSummary() {
        // The summary is the display message the subclass provides.
        return getDisplayMessage();
    }

    /** One event stands for one error. */
    public int getErrorCount() {
        return 1;
    }
}
