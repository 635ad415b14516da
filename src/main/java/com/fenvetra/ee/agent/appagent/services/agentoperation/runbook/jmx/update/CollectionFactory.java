/*
 * Mutable holder that a runbook step fills in as it goes. The checked arithmetic marks it failed
 * and sets its message, and callers read it back through the getters.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * The outcome of a JMX runbook action: whether it succeeded, what it acted on, its message, result and error.
 */
public class CollectionFactory {

    /**
     * Defaults to false, so a result that is never set to success reads as failed.
     */
    private boolean success;
    private String description;
    private String message;
    private String result;
    private Throwable error;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return what an operation returned, else the message
     */
    public String getResult() {
        // With message "done" and no result, this returns "done"; once setResult is given a
        // non-null value, that value wins.
        return result != null ? result : message;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}
