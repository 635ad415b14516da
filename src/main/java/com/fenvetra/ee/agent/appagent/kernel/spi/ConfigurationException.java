/*
 * Checked exception, so callers of configure must catch or declare it; the two-argument form keeps
 * the underlying cause.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Thrown when a service's configuration cannot be applied.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
