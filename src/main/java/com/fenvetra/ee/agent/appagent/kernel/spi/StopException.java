/*
 * A checked exception for stopping a service, so callers must catch or declare it, with or without
 * a cause.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Thrown when a service cannot stop.
 */
public class StopException extends Exception {

    public StopException(String message) {
        super(message);
    }

    public StopException(String message, Throwable cause) {
        super(message, cause);
    }
}
