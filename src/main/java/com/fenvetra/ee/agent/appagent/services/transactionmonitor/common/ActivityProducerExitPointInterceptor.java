/*
 * Reuses all of ActivityProducerInProcessCorrelationInterceptor's behaviour and only supplies its
 * own interceptor id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Interceptor of the method of an activity producer that hands an activity on to an exit point the configuration
 * defines: the activity is tagged with the correlation of the current transaction as
 * {@link ActivityProducerInProcessCorrelationInterceptor} does, under an id of its own.
 */
public class ActivityProducerExitPointInterceptor extends ActivityProducerInProcessCorrelationInterceptor {

    /**
     * Taken from the registry once, when the class initializes, so all instances share it;
     * getInterceptorId returns this static field.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }
}
