/*
 * Static helper with no instances. It finds the interceptor registered under the id and walks its
 * bindings. Each binding carrying an InfoPointConfig gets the call through
 * InfoPointInterceptor.recordInfoPoint.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/** Hands a call an information point interceptor saw to the information points bound under its id. */
final class InfoPointDispatcher {

    private InfoPointDispatcher() {
    }

    static void dispatch(int interceptorId, Object invokedObject, String className, String methodName, Object[] params,
                         Throwable exception, Object returnValue, int elapsedTimeMillis, TransactionSnapshotContext context,
                         Logger logger) {
        // The chain runs from the monitor service's instrumentation context to the interceptor
        // registry, then to the interceptor for this id, then to its bindings.
        InterceptorBinding[] bindings = TransactionMonitorService4.getInstance().getInstrumentationContext()
                .getInterceptorRegistry().getInterceptor(interceptorId).getBindings();
        // One interceptor can carry several bindings, so one call can feed several information
        // points.
        for (InterceptorBinding binding : bindings) {
            if (binding.getConfigurable() instanceof InfoPointConfig) {
                InfoPointInterceptor.recordInfoPoint((InfoPointConfig) binding.getConfigurable(), invokedObject, className,
                        methodName, params, exception, returnValue, elapsedTimeMillis, context);
            } else if (logger.isTraceEnabled()) {
                logger.trace("binding without information point: " + binding);
            }
        }
    }
}
