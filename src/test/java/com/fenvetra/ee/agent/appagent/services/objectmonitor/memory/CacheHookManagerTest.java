/*
 * Makes trackObject meet an object that has an entry id but no sample id. It then checks that the
 * manager asks the instrumentation context for exactly one thing, the interceptor bindings it
 * falls back on. The memory monitor that ObjectMonitorService holds in a static field is replaced
 * by a subclass with fixed answers and put back afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class CacheHookManagerTest {

    // The memory monitor of an object that is tracked under entry 3, whose monitored object is not known (yet)
    static class TrackedWithoutSample extends MemoryConfigApplier {
        /**
         * Null is passed for all five collaborators; the test relies on the two overrides below.
         */
        TrackedWithoutSample() {
            super(null, null, null, null, null);
        }

        @Override
        public Long getEntryId(Object obj) {
            return 3L;
        }

        @Override
        public Long getSampleId(Long entryID) {
            // A null sample id is the case under test: the object is tracked, but it has no
            // monitored object.
            return null;
        }
    }

    /** An object with no monitored object takes its cache configuration from the interceptor's bindings. */
    @Test
    public void aTrackedObjectWithoutMonitoredObjectFallsBackToTheInterceptorBindings() throws Exception {
        final List<String> asked = new ArrayList<String>();
        // Records the name of each method called on the context and answers every call with a new
        // InterceptorRegistry.
        InstrumentationContext engine = (InstrumentationContext) Proxy.newProxyInstance(
                InstrumentationContext.class.getClassLoader(), new Class<?>[]{InstrumentationContext.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        asked.add(method.getName());
                        return new InterceptorRegistry();
                    }
                });
        MemoryConfigApplier previous = ObjectMonitorService.getMemoryMonitor();
        // Writes the static memoryMonitor field directly with a TrackedWithoutSample from
        // RunningKernel.allocate. The previous monitor is saved above and restored in finally, so
        // other tests see it again.
        RunningKernel.set(null, ObjectMonitorService.class, "memoryMonitor",
                RunningKernel.allocate(TrackedWithoutSample.class));
        try {
            new CacheHookManager(engine).trackObject(new Object(), 0);
        } finally {
            RunningKernel.set(null, ObjectMonitorService.class, "memoryMonitor", previous);
        }

        // One call means the fallback lookup of the bindings was the only thing asked of the
        // engine.
        assertEquals(1, asked.size());
    }
}
