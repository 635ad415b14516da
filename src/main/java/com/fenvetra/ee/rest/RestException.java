/*
 * Checked exception for REST failures, built from a message, a cause, or both.
 */
package com.fenvetra.ee.rest;

public class RestException extends Exception {
    private static final long serialVersionUID = 1L;

    public RestException(String message) {
        super(message);
    }

    public RestException(Throwable cause) {
        super(cause);
    }

    public RestException(String message, Throwable cause) {
        super(message, cause);
    }
}
