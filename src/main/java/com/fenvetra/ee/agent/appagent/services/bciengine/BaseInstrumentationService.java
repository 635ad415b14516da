/*
 * Shared base for agent services that need the JVM's Instrumentation. It keeps the kernel's
 * context, reports whether instrumentation is present, filters out classes the JVM cannot
 * retransform, and queues retransform requests to run in one later flush. Subclasses supply the
 * modifiability test and may override getInstrumentation, which the queue calls when it flushes.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the agent services that work with the JVM's instrumentation, which they take from the
 * context the kernel gives them.
 */
public abstract class BaseInstrumentationService implements AgentService {

    protected final PendingRetransforms pendingRetransforms = new PendingRetransforms();
    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();
    /**
     * Volatile so that a context set by the kernel's thread is seen by the threads that use it
     * later.
     */
    private volatile AgentContext agentContext;
    private volatile boolean retransformEnabled;

    public void setAgentContext(AgentContext agentContext) {
        this.agentContext = agentContext;
    }

    public AgentContext getAgentContext() {
        return agentContext;
    }

    protected Instrumentation getInstrumentation() {
        // Null until a context is set; isReady and the queue go through this method, not through
        // the field.
        return agentContext == null ? null : agentContext.getInstrumentation();
    }

    /** Whether the service has a context with the JVM's instrumentation. */
    protected boolean isReady() {
        return getInstrumentation() != null;
    }

    protected void setRetransformEnabled(boolean retransformEnabled) {
        this.retransformEnabled = retransformEnabled;
    }

    /** Makes a property of the service known, e.g. the way it added its transformer. */
    protected void publishProperty(String name, String value) {
        properties.put(name, value);
    }

    protected abstract boolean isModifiable(Class<?> clazz);

    /** The classes among these that the JVM lets be retransformed. */
    protected Class<?>[] filterClasses(Class<?>[] classes) {
        // Keeps the input order; an empty input, or one where isModifiable refuses every class,
        // gives an empty array.
        List<Class<?>> modifiable = new ArrayList<Class<?>>(classes.length);
        for (Class<?> clazz : classes) {
            if (isModifiable(clazz)) {
                modifiable.add(clazz);
            }
        }
        return modifiable.toArray(new Class<?>[0]);
    }

    /** Retransforms queued until flushed, each told to its callback once done. */
    protected class PendingRetransforms {
        /**
         * Each entry pairs a callback, which may be null, with its class array.
         */
        private final List<Object[]> queue = new ArrayList<Object[]>();

        public synchronized void add(RetransformCallback callback, Class<?>[] classes) {
            queue.add(new Object[]{callback, classes});
        }

        public void flush() {
            List<Object[]> pending;
            synchronized (this) {
                // The queue is copied and cleared under the lock, and the retransforms run outside
                // it, so add is never blocked by a slow retransform or callback.
                pending = new ArrayList<Object[]>(queue);
                queue.clear();
            }
            for (Object[] entry : pending) {
                Class<?>[] classes = (Class<?>[]) entry[1];
                try {
                    getInstrumentation().retransformClasses(classes);
                } catch (UnmodifiableClassException e) {
                    // This ends the flush, and the callback of that entry is not called; the queue
                    // was already emptied, so entries after it in the copy do not run.
                    throw new BciEngineException("cannot retransform " + Arrays.toString(classes), e);
                }
                if (entry[0] != null) {
                    ((RetransformCallback) entry[0]).onRetransformed(classes);
                }
            }
        }
    }
}
