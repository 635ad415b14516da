/*
 * Periodically counts the live instances of a set of tracked class names and registers each result
 * with the memory config applier as a MemorySnapshot of instance count and bytes. start creates
 * the InstanceCounter once and schedules run at a fixed delay. track and applyConfigurations
 * change the set while the task runs, and suspend, resume and stop halt counting at different
 * levels. apply publishes a memory event to the controller.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryConfigApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemorySnapshot;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.memory.InstanceTrackerConfiguration;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Counts the instances of the tracked classes periodically while instance tracking is on, and registers each count
 * with the memory monitor as a tracked object (its instance count and size).
 */
public class InstanceTrackerApplier implements Runnable {

    private static final Logger logger = Logger.getLogger(InstanceTrackerApplier.class);

    /**
     * Static, so suspend on any instance pauses counting for all of them. The task keeps being
     * scheduled, and each run returns at once.
     */
    public static volatile boolean disabled;

    /** The number of classes tracked at most, unless set otherwise. */
    public int defaultLimit = 20;
    /** Seconds between two counts, read when counting starts. */
    public int limit = 60;

    /**
     * Field initializers run in order, so this starts at 20. Assigning defaultLimit afterwards
     * changes nothing here; only setLimit does.
     */
    private volatile int maxClasses = defaultLimit;
    /**
     * A copy-on-write set, so run iterates over a snapshot while track and applyConfigurations
     * change the set from other threads.
     */
    private final Set<String> classNames = new CopyOnWriteArraySet<String>();
    private final IConfigurationChannel configChannel;
    private final Scheduler scheduler;
    private final MemoryConfigApplier memoryMonitor;
    private final CommonServices eventService;
    private InstanceCounter counter;
    private ScheduledTask task;

    public InstanceTrackerApplier(IConfigurationChannel configChannel, Scheduler scheduler, MemoryConfigApplier memoryMonitor,
                                  CommonServices eventService) {
        this.configChannel = configChannel;
        this.scheduler = scheduler;
        this.memoryMonitor = memoryMonitor;
        this.eventService = eventService;
    }

    public synchronized void start() {
        // Already running, so a second start does nothing.
        if (task != null) {
            return;
        }
        // The counter is made only once. If the factory returns none, no task is scheduled and a
        // later start tries again.
        if (counter == null) {
            counter = InstanceCounterFactory.createCounter(new LoggerAdapter(logger), eventService);
        }
        if (counter != null) {
            // limit is read only here, as both the first delay and the delay between runs, in
            // seconds. A later change takes effect only after stop and start.
            task = scheduler.scheduleWithFixedDelay(this, limit, limit, AgentTimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    public void suspend() {
        disabled = true;
    }

    public void resume() {
        disabled = false;
    }

    /** Tracks the classes of the comma-separated list, as long as fewer than the limit are tracked. */
    public void track(String names) {
        for (String name : names.split(",")) {
            // The cap is checked per name, and a name already tracked adds nothing. With a cap of
            // 2 and one class tracked, "a, b" adds a and then skips b. Lowering the cap never
            // drops classes already held.
            if (name.trim().length() > 0 && classNames.size() < maxClasses) {
                classNames.add(name.trim());
            }
        }
    }

    public void setLimit(int maxClasses) {
        this.maxClasses = maxClasses;
    }

    /** New instance tracker configurations: the classes enabled are tracked, the others not, and counted at once. */
    public void applyConfigurations(InstanceTrackerConfiguration[] configurations) {
        for (InstanceTrackerConfiguration configuration : configurations) {
            if (configuration.isEnabled()) {
                track(configuration.getClassName());
            } else {
                classNames.remove(configuration.getClassName());
            }
        }
        // Runs an immediate extra count only while the periodic task exists; otherwise the changes
        // wait for start.
        if (task != null) {
            scheduler.schedule(this, 0L, AgentTimeUnit.SECONDS);
        }
    }

    public void run() {
        // Skips the count while suspended, before a counter exists, with nothing tracked, or when
        // the configuration channel reports the agent uninitialized or disabled.
        if (disabled || counter == null || classNames.isEmpty() || !configChannel.isInitializedAndAgentEnabled()) {
            return;
        }
        try {
            for (Map.Entry<String, long[]> count : counter.count(classNames).entrySet()) {
                // Element 0 of each value is the instance count and element 1 the bytes, in the
                // order the counter fills them.
                memoryMonitor.registerInfo(new MemorySnapshot(count.getKey(), null, count.getValue()[0], count.getValue()[1]));
            }
        } catch (Exception e) {
            // Logged and not rethrown, so a failed count does not reach the scheduler.
            logger.warn("instance count failed for " + classNames, e);
        }
    }

    /** Tells the controller about the instance tracking with an event of the given message. */
    static void apply(CommonServices eventService, String message) {
        // Severity INFO, type MEMORY and no properties, stamped with the current wall-clock time.
        eventService.publishEvent(new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO, EventType.MEMORY,
                Collections.<String, String>emptyMap(), message));
    }
}
