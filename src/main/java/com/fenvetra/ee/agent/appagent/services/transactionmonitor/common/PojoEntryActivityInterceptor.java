/*
 * Both name and description come from getClass(), so they give the fully qualified name of the
 * runtime class, and a subclass reports its own name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;

/**
 * Interceptor of the method an activity consumer starts its work in: a POJO entry point, whose transaction the
 * {@link ActivityProducerCorrelationInterceptor} at the consumer's correlation point joins to the producer's.
 */
public class PojoEntryActivityInterceptor extends BaseInterceptor {

    public String getName() {
        return getClass().getName();
    }

    public String getDescription() {
        return getClass().getName();
    }
}
