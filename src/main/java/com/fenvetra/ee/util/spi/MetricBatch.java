/*
 * Holds one controller request's result, filled through setters and read through status checks;
 * failure also covers an HTTP status of 400 or more, not only a recorded error. Many getters are
 * plain aliases of getError, hasFailed, isSilent and getSummary, so they always agree.
 */
package com.fenvetra.ee.util.spi;

/**
 * The outcome of one request to the controller: its status, its body and what went wrong. The sender
 * fills it in; a request failed when it has an error, timed out or was rejected.
 */
public class MetricBatch {

    /**
     * Zero until set, and hasError counts zero as no HTTP error.
     */
    private int statusCode;
    private String url;
    private byte[] content;
    private String error;
    private Throwable throwable;
    private boolean timedOut;
    private boolean rejected;
    private boolean silent;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /** Records a failure; a silent one is expected and callers do not log it. */
    public void setError(String error, Throwable throwable, boolean silent) {
        // All three fields are overwritten together, so a later call replaces an earlier error
        // along with its silent flag.
        this.error = error;
        this.throwable = throwable;
        this.silent = silent;
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public String getError() {
        // A recorded message wins; without one the throwable's toString is used, and with neither
        // the result is null, even when the status alone makes hasError true.
        return error != null ? error : throwable != null ? String.valueOf(throwable) : null;
    }

    public String getErrorMessage() {
        return getError();
    }

    public String getErrorText() {
        return getError();
    }

    public String getErrorDetail() {
        return getError();
    }

    public String getFailureReason() {
        return getError();
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /** An error was recorded, or the controller answered with an HTTP error status. */
    public boolean hasError() {
        // A 404 with nothing recorded gives true here, while a 302 gives false.
        return error != null || throwable != null || statusCode >= 400;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public boolean isRejected() {
        return rejected;
    }

    public boolean hasFailed() {
        return hasError() || timedOut || rejected;
    }

    public boolean isFailed() {
        return hasFailed();
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isErrorSilent() {
        return silent;
    }

    /** Status, address and error in one line, for the log. */
    public String getSummary() {
        // Error text and flags are added only when hasFailed; a 200 with no error gives just
        // status=200 followed by url= and the address.
        return "status=" + statusCode + " url=" + url + (hasFailed() ? " error=" + getError()
                + (timedOut ? " (timed out)" : "") + (rejected ? " (rejected)" : "") : "");
    }

    public String getDescription() {
        return getSummary();
    }
}
