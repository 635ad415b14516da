/*
 * An AgentReflectionException subtype that passes message, cause and quiet flag through unchanged.
 */
package com.fenvetra.ee.agent.util.reflect;

public class ReflectionAccessException extends AgentReflectionException {

    public ReflectionAccessException(String message, Throwable cause, boolean quiet) {
        super(message, cause, quiet);
    }
}
