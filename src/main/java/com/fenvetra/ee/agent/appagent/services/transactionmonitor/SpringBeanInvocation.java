/*
 * Builds the call context of a Spring bean invocation by passing all four arguments unchanged to
 * the inherited createContext.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

/** The entry point of a call to a Spring bean: the invoked bean, its class and method and the arguments. */
public class SpringBeanInvocation extends ExecutionContext {

    public TransactionContext3 createCallInfo(Object invokedObject, String className, String methodName,
                                              Object[] paramValues) {
        // The result is whatever createContext builds; this method adds nothing and only exposes
        // that method publicly.
        return createContext(invokedObject, className, methodName, paramValues);
    }
}
