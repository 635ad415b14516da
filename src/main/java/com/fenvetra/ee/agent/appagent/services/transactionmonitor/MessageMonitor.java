/*
 * Registers three Spring Integration message interceptors with the boot-side registries in two
 * separate steps. registerInterceptors binds each interceptor class under its own fully qualified
 * name, so that a binding naming that class can resolve it. instrument binds a new instance of
 * each class to the fast interceptor registry and then logs at debug level. The constructor keeps
 * neither its logger nor its context, so instrument uses the logger it is given.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The interceptors of messages handed through Spring Integration: the handler entry, the receive loop entry and the
 * channel exit. Registered by name for the bindings that name them, and put into the boot-side table under their
 * fixed ids.
 */
public class MessageMonitor {

    public MessageMonitor(Logger logger, InstrumentationContext context) {
    }

    public void registerInterceptors() {
        InterceptorClassRegistryBoot.bindClass(SpringIntegrationHandlerInterceptor.class.getName(), SpringIntegrationHandlerInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(TransactionTrackingInterceptor.class.getName(), TransactionTrackingInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(SpringMessageChannelExitInterceptor.class.getName(), SpringMessageChannelExitInterceptor.class);
    }

    public void instrument(Logger logger) {
        // Every call to instrument creates new instances; none are cached between calls.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SpringIntegrationHandlerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TransactionTrackingInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SpringMessageChannelExitInterceptor());
        if (logger.isDebugEnabled()) {
            logger.debug("message interceptors bound");
        }
    }
}
