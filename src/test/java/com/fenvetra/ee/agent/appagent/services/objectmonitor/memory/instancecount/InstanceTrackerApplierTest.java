/*
 * Checks that live instances of a configured class are counted and handed to the memory monitor.
 * The applier gets a channel proxy that reports an enabled agent and a RecordingMemoryMonitor from
 * RunningKernel.allocate that stores each snapshot in a static list. A JmapHistoCounter is set
 * into its counter field. Configurations are applied first, and run then does the counting and
 * registration.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryConfigApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemorySnapshot;
import com.fenvetra.ee.controller.api.dto.memory.InstanceTrackerConfiguration;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InstanceTrackerApplierTest {

    /**
     * Static so the nested class can reach it, and never cleared between tests.
     */
    static final List<MemorySnapshot> registered = new ArrayList<MemorySnapshot>();

    // The memory monitor as the tracker hands it the counts; its own constructor needs a started agent
    static class RecordingMemoryMonitor extends MemoryConfigApplier {
        RecordingMemoryMonitor() {
            // Passes null for all five of the parent constructor's arguments.
            super(null, null, null, null, null);
        }

        @Override
        public boolean registerInfo(MemorySnapshot info) {
            // Records each snapshot and reports success.
            registered.add(info);
            return true;
        }
    }

    static class Counted {
    }

    @Test
    public void instancesOfAConfiguredClassAreCountedAndRegistered() throws Exception {
        InstanceTrackerApplier applier = new InstanceTrackerApplier(registeredChannel(), null,
                RunningKernel.allocate(RecordingMemoryMonitor.class), null);
        // InstanceCounterFactory chooses its mechanism by a class name that is blank here; this is the counter
        // the name stands for
        RunningKernel.set(applier, InstanceTrackerApplier.class, "counter", new JmapHistoCounter());
        InstanceTrackerConfiguration configuration = new InstanceTrackerConfiguration();
        configuration.setClassName(Counted.class.getName());
        configuration.setEnabled(true);
        // The list keeps the three instances reachable so none can be collected before the count.
        List<Counted> alive = new ArrayList<Counted>();
        for (int i = 0; i < 3; i++) {
            alive.add(new Counted());
        }

        applier.applyConfigurations(new InstanceTrackerConfiguration[]{configuration});
        applier.run();

        // One configured class gives exactly one registered snapshot, named after that class.
        assertEquals(1, registered.size());
        assertEquals(Counted.class.getName(), registered.get(0).getName());
        // The count is read back through getStartTime. It must be at least 3, so further instances
        // counted do not fail the test.
        assertTrue(registered.get(0).getStartTime() >= alive.size());
    }

    // The channel of an agent registered with the controller and enabled
    private static IConfigurationChannel registeredChannel() {
        return (IConfigurationChannel) Proxy.newProxyInstance(IConfigurationChannel.class.getClassLoader(),
                new Class<?>[]{IConfigurationChannel.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // True for isInitializedAndAgentEnabled and false for every other method.
                        return "isInitializedAndAgentEnabled".equals(method.getName());
                    }
                });
    }
}
