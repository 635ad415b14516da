/*
 * Unchecked, so it passes through callers without being declared; the two-argument form keeps the
 * underlying cause.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Thrown when the kernel's life cycle cannot move on.
 */
public class LifeCycleException extends RuntimeException {

    public LifeCycleException(String message) {
        super(message);
    }

    public LifeCycleException(String message, Throwable cause) {
        super(message, cause);
    }
}
