/*
 * Builds the monitored-object operations from the memory config applier, scheduler, common
 * services and instrumentation context. It starts them and wraps them in the object monitor
 * facade, so callers get a facade whose operations already run.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryConfigApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ObjectMonitorOperations;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.spi.Scheduler;

/**
 * Makes the operations of the object monitoring and starts them.
 */
public final class AgentOperationsFactory {

    private AgentOperationsFactory() {
    }

    public static CollectionFactory create(MemoryConfigApplier memoryMonitor, Scheduler scheduler, CommonServices eventService,
                                           InstrumentationContext bciService, AgentContext serviceContext) {
        ObjectMonitorOperations operations = new ObjectMonitorOperations(memoryMonitor, scheduler, eventService, bciService);
        // Started before wrapping, so the result is live at once; the facade's disable and enable
        // later stop and restart these same operations.
        operations.start();
        return new CollectionFactory(operations);
    }
}
