/*
 * A checked exception with a message and, when one is known, the failure that caused it.
 */
package com.fenvetra.ee.agent.configuration;

/**
 * Thrown when the agent configuration cannot be read.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
