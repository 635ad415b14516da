/*
 * A ReflectionException whose quiet flag is worked out from its cause.
 */
package com.fenvetra.ee.agent.util.reflect;

public class ReflectionOperationException extends ReflectionException {

    public ReflectionOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
