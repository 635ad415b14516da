/*
 * Fills in two steps of EjbEntryPoint2: building the entry point context from the intercepted
 * call, then registering that context's class with the snapshot service. The second step expects a
 * context of the kind the first one makes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CachedClassInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * Entry interceptor of the classes {@link TransactionMonitor2} instruments: a call to one of their methods starts an
 * EJB transaction whose entry point is the call itself.
 */
public class TransactionInterceptor extends EjbEntryPoint2 {

    @Override
    protected TransactionContext3 createEntryPoint(TransactionContext txCtx, Object invokedOn, String className,
                                                   String methodName, Object[] paramValues, int interceptorId) {
        // A fresh CachedClassInfo is made on every call and used only to create the context. txCtx
        // and interceptorId are not read.
        return new CachedClassInfo().createContext(invokedOn, className, methodName, paramValues);
    }

    /** Registers the class of the entry point with the snapshot service as an EJB. */
    @Override
    protected void attachEntryPoint(TransactionContext txCtx, String methodSignature, TransactionContext3 entryPoint) {
        // The cast requires the entry point to be a CachedClassInfo; any other context type fails
        // with ClassCastException before registration.
        CachedClassInfo info = (CachedClassInfo) entryPoint;
        AgentContext.getInstance().getSnapshotService().register(info.getExecutionEnvironment().getClassName(),
                CallType.EJB, methodSignature);
    }
}
