/*
 * A checked exception, so code that starts the kernel or a service must catch or declare it; both
 * constructors pass straight to Exception.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Thrown when the kernel or a service cannot start.
 */
public class StartException extends Exception {

    public StartException(String message) {
        super(message);
    }

    public StartException(String message, Throwable cause) {
        super(message, cause);
    }
}
