/*
 * Checked exception for failures in talking to the controller, built from a message, a cause, or
 * both.
 */
package com.fenvetra.ee.rest;

public class ControllerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ControllerException(String message) {
        super(message);
    }

    public ControllerException(Throwable cause) {
        super(cause);
    }

    public ControllerException(String message, Throwable cause) {
        super(message, cause);
    }
}
