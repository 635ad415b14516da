/*
 * Makes the two HTTP server correlation interceptors known to the boot side in two separate ways.
 * registerInterceptors binds their classes by name. instrument binds a fresh instance of each into
 * the fast registry. The two methods are independent, and each may be called alone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.Mule34HttpServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.MuleHttpServerCorrelationInterceptor;

/**
 * The interceptors that take the correlation of a request the Mule HTTP server receives: registered by name for
 * the bindings that name them, and put into the boot-side table under their fixed ids.
 */
public class MuleCorrelator {

    public MuleCorrelator(InstrumentationContext context) {
    }

    public void registerInterceptors() {
        // The key is the fully qualified class name, so renaming or moving the class changes the
        // name a binding must use.
        InterceptorClassRegistryBoot.bindClass(MuleHttpServerCorrelationInterceptor.class.getName(), MuleHttpServerCorrelationInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Mule34HttpServerCorrelationInterceptor.class.getName(), Mule34HttpServerCorrelationInterceptor.class);
    }

    public void instrument() {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MuleHttpServerCorrelationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new Mule34HttpServerCorrelationInterceptor());
    }
}
