/*
 * Keys a correlation header by the invoked object of an intercepted call, so the begin and the end
 * of one call on the same object share one value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallNameCache;

/**
 * The correlation header the custom async exit interceptor writes for the invoked object when the call begins and
 * reads back for it when the call ends, kept in the exit call name cache.
 */
public class CorrelationState {

    public String readCorrelationHeader(MethodExecutionEnvironment env) {
        // Gives what writeCorrelationHeader stored for the same invoked object.
        return ExitCallNameCache.getName(env.getInvokedObject());
    }

    public void writeCorrelationHeader(MethodExecutionEnvironment env, String correlationHeader) {
        ExitCallNameCache.setName(env.getInvokedObject(), correlationHeader);
    }
}
