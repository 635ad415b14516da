/*
 * Carries a plain method call as a transaction entry point. createContext clears inherited state
 * through reset, then stores a new execution environment built from the call and returns this same
 * instance, so one object is reused from call to call. All four environment getters return the
 * same field.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * The entry point of a plain method call: the invoked object, its class and method and the arguments.
 */
public class ExecutionContext extends AbstractCallData {

    protected MethodExecutionEnvironment invocationData;

    public ExecutionContext() {
    }

    /** @return this context, made the entry point of the given call (so a subclass stays what it is) */
    public TransactionContext3 create(Object invokedObject, String className, String methodName, Object[] paramValues) {
        return createContext(invokedObject, className, methodName, paramValues);
    }

    /** Makes this context the entry point of the given call. */
    public TransactionContext3 createContext(Object invokedObject, String className, String methodName,
                                             Object[] paramValues) {
        // Reset comes first, so the superclass state and the previous call's environment are gone
        // before the new one is stored.
        reset();
        this.invocationData = new MethodExecutionEnvironment(invokedObject, className, methodName, paramValues);
        return this;
    }

    public MethodExecutionEnvironment getEnvironment() {
        return invocationData;
    }

    public MethodExecutionEnvironment getMethodExecutionEnvironment() {
        return invocationData;
    }

    public MethodExecutionEnvironment getExecutionEnvironment() {
        return invocationData;
    }

    public MethodExecutionEnvironment getInvocation() {
        return invocationData;
    }

    @Override
    public void reset() {
        // The superclass reset runs before the environment is dropped, so both levels start clean.
        super.reset();
        invocationData = null;
    }
}
