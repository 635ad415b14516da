/*
 * Reuses all of ActivityProducerConsumerInterceptor's behaviour and only supplies its own
 * interceptor id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Interceptor of the correlation point of an activity consumer (the point a POJO entry or an identified consumer
 * reads the activity at): it reads the producer's correlation from the activity and continues the transaction as
 * {@link ActivityProducerConsumerInterceptor} does, under an id of its own.
 */
public class ActivityProducerCorrelationInterceptor extends ActivityProducerConsumerInterceptor {

    /**
     * Taken from the registry once, when the class initializes, so all instances share it;
     * getInterceptorId returns this static field.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    public int getInterceptorId() {
        return interceptorId;
    }
}
