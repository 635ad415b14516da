/*
 * Reuses the method interceptor's handling but takes the constructed instance instead of a return
 * value. Constructors return none, so the return value is not passed.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * Takes the object a configured constructor makes under monitoring as a custom memory structure.
 */
public class ConstructorMemoryInterceptor extends MethodMemoryInterceptor {

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    @Override
    protected Object structureOf(Object invokedObject, Object returnValue) {
        return invokedObject;
    }
}
