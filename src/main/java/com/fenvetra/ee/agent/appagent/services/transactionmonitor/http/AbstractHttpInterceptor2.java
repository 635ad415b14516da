/*
 * Ties a client-library interceptor to the tracked call: the target comes from the subclass's
 * resolveExitCall, and on entry the calling transaction's correlation value is resolved by the
 * ExitCallResolver and set as a header on the request that getFallbackTarget picks from the
 * arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResolver;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Base of the interceptors of an HTTP client library: a subclass reads the call's target from the intercepted call
 * and names the request object, which then carries the correlation header of the calling transaction.
 */
public abstract class AbstractHttpInterceptor2 extends AbstractHttpInterceptor {
    protected final AgentLogger agentLogger;
    protected final ExitCallResolver exitCallNaming;

    protected AbstractHttpInterceptor2(AgentLogger agentLogger, ExitCallResolver exitCallNaming) {
        this.agentLogger = agentLogger;
        this.exitCallNaming = exitCallNaming;
    }

    protected abstract Logger getLogger();

    /** The request object of the intercepted call, which carries the correlation header. */
    protected abstract Object getFallbackTarget(Object[] methodData);

    /** The target of the intercepted call, or null when it cannot be read. */
    protected abstract ExitCallInfo2 resolveExitCall(Object object, String methodName, String methodDesc, Object[] methodData);

    @Override
    protected ExitCallInfo2 createExitInfo(Object invokedObject, String className, String methodName, Object[] params) {
        return resolveExitCall(invokedObject, methodName, className, params);
    }

    @Override
    protected void reportEntry(Object invokedObject, String className, String methodName, Object[] parameters,
                               Throwable thrown, Object returnValue, TransactionContext transaction, int entryPointId) {
        // Without a transaction there is nothing to correlate, and without arguments there is no
        // request to carry the header.
        if (transaction == null || parameters == null) {
            return;
        }
        String header = exitCallNaming.resolveName(transaction);
        if (agentLogger.isDebugEnabled()) {
            agentLogger.debug("correlation header of the call: " + header);
        }
        // A null request or header makes addCorrelationHeader do nothing, so getFallbackTarget may
        // return null.
        HttpExitInfoHelper.addCorrelationHeader(getLogger(), getFallbackTarget(parameters), header);
    }
}
