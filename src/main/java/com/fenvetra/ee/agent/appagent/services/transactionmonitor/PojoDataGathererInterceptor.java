/*
 * Collects POJO data gatherer values at method exit. The begin hook keeps no state. The end hook
 * passes the invoked object, method, class, parameters, any thrown exception and the return value
 * to the shared DataCollector. It does this only when PojoDataGathererManager knows the
 * interceptor id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * Interceptor of the methods POJO data gatherers are defined on: when such a method returns, the gatherers bound
 * to it collect from its object, parameters and result for the transactions that want them.
 */
public class PojoDataGathererInterceptor extends AbstractInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int interceptorId) {
        // No per-call state is needed, so null is handed to onMethodEndTracked as the state.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrown, Object returnValue, int interceptorId) {
        // Ids with no registered gatherer interceptor are skipped, so nothing is collected for
        // them.
        if (PojoDataGathererManager.lookupInterceptor(interceptorId) != null) {
            DataCollector.instance.collect(invokedObject, methodName, className, paramValues, thrown, returnValue, interceptorId);
        }
    }

    @Override
    public String getName() {
        return getClass().getName();
    }
}
