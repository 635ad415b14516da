/*
 * A ReflectionException subtype that only passes message, cause and quiet flag up to its parent.
 */
package com.fenvetra.ee.agent.util.reflect;

public class AgentReflectionException extends ReflectionException {

    public AgentReflectionException(String message, Throwable cause, boolean quiet) {
        super(message, cause, quiet);
    }
}
