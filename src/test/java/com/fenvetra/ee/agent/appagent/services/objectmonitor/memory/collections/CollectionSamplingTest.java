/*
 * Tests the collection sampling path of MemoryMonitor and its SampleBuffer. The first test wires
 * an in-memory CommonServices into ObjectMonitorService and MemoryMonitor. It checks that
 * recordAllocation creates no listener before startCollection, and that afterwards the recorded
 * collection comes out as the first sample of the single batch drained once the open batch is
 * closed. The second test makes the buffer's scheduled task add a sample while the buffer shuts
 * down, and checks that the buffer still ends idle.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CollectionSamplingTest {

    /**
     * Holds every event published through services, in publish order.
     */
    private final List<AgentEventData> events = new ArrayList<AgentEventData>();

    /**
     * getEventService answers with this same object, shouldReport is always true and report does
     * nothing, so every event reaches the events list.
     */
    private final CommonServices services = new CommonServices() {
        public void publishEvent(AgentEventData event) {
            events.add(event);
        }

        public CommonServices getEventService() {
            return this;
        }

        public boolean shouldReport(EventType type, long intervalMillis) {
            return true;
        }

        public void report(EventType type, String summary) {
        }
    };

    @Test
    public void collectionIsSampledWhileCollectionIsOnAndNotBefore() throws Exception {
        // what ObjectMonitorService.start sets before the collections are refreshed
        Field eventService = ObjectMonitorService.class.getDeclaredField("eventService");
        eventService.setAccessible(true);
        // The field is static, so it is set with a null target.
        eventService.set(null, services);
        // MemoryMonitor is started only after the event service field is in place.
        MemoryMonitor.start(null, services, new BciEngineService(null), new String[0], new String[0]);
        List<String> collection = new ArrayList<String>();

        MemoryMonitor.recordAllocation(collection);
        // listener() reads MemoryMonitor's static SampleBuffer, which must still be null while
        // collection is off.
        assertNull("no sampling run before collection is on", listener());

        MemoryMonitor.startCollection();
        MemoryMonitor.recordAllocation(collection);

        // Closes the open batch as the periodic flush would, then drains it. One recordAllocation
        // gives one batch, and its first sample is the collection object itself.
        NamedExitCallCollector[] batches = closeOpenBatch(listener());
        assertEquals(1, batches.length);
        assertEquals(collection, batches[0].getSamples().get(0));
    }

    // an allocation recorded while the buffer shuts down, once its open batch is gone and before it is stopped
    @Test
    public void allocationDuringShutdownIsDropped() {
        final SampleBuffer[] buffer = new SampleBuffer[1];
        // Any call on this ScheduledTask adds a sample to the buffer, so whenever the buffer
        // touches its task, an allocation is recorded at that moment.
        final ScheduledTask task = (ScheduledTask) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ScheduledTask.class}, (proxy, method, args) -> {
                    buffer[0].add(new Object());
                    // The proxy answers every call with TRUE.
                    return Boolean.TRUE;
                });
        // Every Scheduler call returns the same task, so the buffer receives that task when it
        // schedules work.
        Scheduler scheduler = (Scheduler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Scheduler.class}, (proxy, method, args) -> task);
        // The buffer is created after the task, and the lambda reads it through the array once it
        // is set.
        buffer[0] = new SampleBuffer(30, 60, 30, 30, scheduler, Logger.getLogger("test"));

        // If shutdown calls into its task, the add happens while the buffer is shutting down.
        buffer[0].shutdown();

        // The late add must not leave a new open batch behind: the buffer reports idle after
        // shutdown.
        assertTrue(buffer[0].isIdle());
    }

    private static SampleBuffer listener() throws Exception {
        // Reads MemoryMonitor's private static field with a null target.
        Field listener = MemoryMonitor.class.getDeclaredField("listener");
        listener.setAccessible(true);
        return (SampleBuffer) listener.get(null);
    }

    // what the buffer's periodic flush does with its open batch
    @SuppressWarnings("unchecked")
    private static NamedExitCallCollector[] closeOpenBatch(SampleBuffer buffer) throws Exception {
        // The buffer keeps its open batch as the SampleState inside the AtomicReference stateRef.
        // Closing that state before calling drain makes the batch drainable.
        Field stateRef = SampleBuffer.class.getDeclaredField("stateRef");
        stateRef.setAccessible(true);
        ((AtomicReference<SampleState>) stateRef.get(buffer)).get().close();
        return buffer.drain();
    }
}
