/*
 * Marks JAX-RS resource calls as web service entry points for the base transaction interceptor. On
 * entry it builds request info through the overridable createRequestInfo and initializes it from
 * the call. When the entry point is attached, it registers the transaction name as a web service
 * call under that name with the web service prefix added.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AbstractWebServiceEntryPoint;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/** Starts a web service transaction at a JAX-RS resource call; the JAX-RS naming rules name it. */
public class JaxRsTransactionInterceptor extends BaseTransactionInterceptor {
    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.WEB_SERVICE;
    }

    /** The request data of the call, read from the resource and its arguments. */
    protected JaxrsRequestInfo createRequestInfo() {
        // A subclass overrides this to read the request differently, as the proxy variant does.
        return new JaxrsRequestInfo();
    }

    @Override
    protected TransactionContext3 createEntryPoint(TransactionContext transaction, Object target, String className,
            String methodName, Object[] params, int interceptorId) {
        // A new request info object is built for each call, so no state is shared between calls.
        return createRequestInfo().init(transaction, target, className, methodName, params);
    }

    @Override
    protected void attachEntryPoint(TransactionContext transaction, String name, TransactionContext3 entryPoint) {
        // The registration depends only on the name, and the transaction and entry point arguments
        // are not used.
        TransactionMonitorService4.getInstance().getCallRegistry().register(name, CallType.WEB_SERVICE,
                AbstractWebServiceEntryPoint.prefix + name);
    }
}
