/*
 * Carries only a message, with no cause, and is checked, so callers must catch or declare it.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * A failure of a JMX collection that ends the current collection without an error of its own for each rule.
 */
public class SkippableException extends Exception {

    public SkippableException(String message) {
        super(message);
    }
}
