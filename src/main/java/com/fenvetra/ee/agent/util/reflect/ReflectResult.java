/*
 * A mutable outcome holder: it starts as a success without a message, and a caught failure sets
 * success to false and stores the error text.
 */
package com.fenvetra.ee.agent.util.reflect;

/** Outcome of a reflective call that reports failure instead of throwing. */
public class ReflectResult {

    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
