package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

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
}
