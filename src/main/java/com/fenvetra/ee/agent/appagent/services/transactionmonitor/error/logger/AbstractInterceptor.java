/*
 * Turns an intercepted logger call into an error of the transaction that the current thread runs.
 * onMethodBeginTracked reads the thread's transaction context and hands the call to the subclass's
 * createExitCall only when a run context is set; nothing is kept for the method's end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Base of the logger interceptors: each turns an intercepted logger call into an error of the transaction.
 */
public abstract class AbstractInterceptor extends com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor
{
    protected static final Logger logger = LOGGER;

    /**
     * Creates the error for an intercepted call.
     * @return the error, or null if none is reported
     */
    protected abstract ErrorInfo createExitCall(TransactionContext transactionContext, String entryPointType,
                                                Object target, String methodName, String paramSig, Object[] params, int index);

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        // True so that the logged arguments reach onMethodBeginTracked as params, which is where
        // createExitCall reads them from.
        return true;
    }

    /** A logger call made while the thread runs a transaction becomes an error of that transaction. */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params,
                                       int interceptorId)
    {
        TransactionContext context = AgentContext.getInstance().getTransactionContext();
        // With no run context the thread is outside a transaction, so the call is ignored.
        if (context.getRunContext() != null)
        {
            // The interceptor id is passed as the index argument, and the error that
            // createExitCall returns is not kept here.
            createExitCall(context, className, invokedObject, methodName, methodName, params, interceptorId);
        }
        return null;
    }
}
