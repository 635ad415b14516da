/*
 * Makes the broker's entry and exit interceptors known to the engine in two ways.
 * registerInterceptors binds each class under its fully qualified name in
 * InterceptorClassRegistryBoot. instrument binds a new instance of each in
 * FastInterceptorClassRegistryBoot. The constructor keeps neither the logger nor the context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The broker's entry and exit interceptors: registered by name for the bindings that name them, and put into the
 * boot-side table under their fixed ids.
 */
public class WebMethodsMonitor {

    public WebMethodsMonitor(Logger logger, InstrumentationContext context) {
    }

    public void registerInterceptors() {
        InterceptorClassRegistryBoot.bindClass(WebMethodsEntryInterceptor.class.getName(), WebMethodsEntryInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebMethodsExitInterceptor.class.getName(), WebMethodsExitInterceptor.class);
    }

    public void instrument() {
        // Every call to instrument creates and binds fresh instances.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new WebMethodsEntryInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new WebMethodsExitInterceptor());
    }
}
