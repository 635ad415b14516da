/*
 * instrument creates one new instance of each of six service bus interceptors and binds it into
 * the boot-side fast interceptor registry. The constructor keeps nothing of its context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/**
 * Puts the service bus interceptors that nothing else binds into the boot-side table under their fixed ids, so that
 * the methods instrumented for those ids reach them.
 */
public class EsbTracker {

    public EsbTracker(InstrumentationContext context) {
    }

    public void instrument() {
        // Every call of instrument creates fresh instances and binds them again, so the registry
        // receives new objects each time.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SynapseHttpCorrelationInterceptor2());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SynapseHttpDecorator());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SynapseNioDecoratorInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SynapseServerWorkerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SynapseContextCloneInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new OracleOsbHttpUrlInterceptor());
    }
}
