/*
 * Wraps an InterceptorRegistry for lookups by interceptor id and keeps a set of event contexts.
 * getFrameConfig is the same lookup as getInterceptor. The contexts live in a copy-on-write set,
 * so adding an equal context twice keeps only one, and removing an absent one does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The engine's configuration as the services query it: the bindings by interceptor id, and the
 * event contexts registered with it.
 */
public class BciEngineConfig {

    private final InterceptorRegistry registry;
    private final Set<EventContext> contexts = new CopyOnWriteArraySet<EventContext>();

    public BciEngineConfig(InterceptorRegistry registry) {
        this.registry = registry;
    }

    public InterceptorEntry getInterceptor(int interceptorId) {
        return registry.getInterceptor(interceptorId);
    }

    public InterceptorEntry getFrameConfig(int interceptorId) {
        return getInterceptor(interceptorId);
    }

    public void addContext(EventContext context) {
        contexts.add(context);
    }

    public void removeContext(EventContext context) {
        contexts.remove(context);
    }
}
