/*
 * Binds a new SNS exit interceptor instance in the fast interceptor registry every time applyRules
 * is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/**
 * Applies the rules of the Amazon client exit point when its delegate starts: binds the interceptor of the
 * notifications the client publishes, so that the instrumented calls reach it.
 */
class CorrelationInterceptor {

    CorrelationInterceptor(InstrumentationContext instrumentationContext) {
    }

    void applyRules() {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SnsExitInterceptor());
    }
}
