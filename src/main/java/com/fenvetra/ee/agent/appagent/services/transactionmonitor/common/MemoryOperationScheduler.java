/*
 * Runs the timed accessor captures of object monitoring. scheduleCaptures starts one capture per
 * target and switches on its instrumentation. onObjectEvent, called on application threads, adds
 * the calling application frame to every matching capture. The periodic run ends expired captures,
 * switches their instrumentation off, publishes their accessor counts as a MEMORY event, and
 * records a SUCCESSFUL status per object for getOperationStatuses to hand out. The captures map is
 * shared by all these threads, and each capture's accessor map is guarded by locking on that map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CacheHookManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryConfigApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountManager;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.PeriodicTask;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ActivityTraceTarget;
import com.fenvetra.ee.controller.api.dto.ActivityTraceTargetType;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The accessor captures of the object monitoring: while a capture runs, each access to its object (a constructor of a
 * tracked class, a cache get or set) records the application method it came from; when its time is up, the accessors
 * and how often each was seen are sent to the controller as a memory event.
 */
public class MemoryOperationScheduler extends PeriodicTask {

    /**
     * Cap on the distinct accessors per capture. Once it is reached, only accessors already
     * present keep counting.
     */
    private static final int MAX_ACCESSORS = 50;
    /**
     * Keeps the first two package segments of this class plus the trailing dot; a class a.b.c.D,
     * for example, gives "a.b.". caller() treats frames of classes under that prefix as agent code
     * and skips them.
     */
    private static final String AGENT_PACKAGE = MemoryOperationScheduler.class.getName().substring(0,
            MemoryOperationScheduler.class.getName().indexOf('.', MemoryOperationScheduler.class.getName().indexOf('.') + 1) + 1);

    private final CommonServices commonServices;
    private final InstanceCountManager instanceCounts;
    private final CacheHookManager cacheHooks;
    /**
     * Keyed by target, so scheduling a target again replaces the capture already running for it.
     */
    private final Map<ActivityTraceTarget, Capture> captures = new ConcurrentHashMap<ActivityTraceTarget, Capture>();
    /**
     * Maps an object id to the status of its finished capture, until getOperationStatuses drains
     * it.
     */
    private final Map<Long, AppAgentOperationStatus> statuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
    /** The object accesses seen since the last minute began ({@link ResetCounterTask}). */
    private final AtomicInteger counter = new AtomicInteger();

    /**
     * One running capture. end is the absolute time in milliseconds at which it expires, and
     * accessors maps a stack frame's text to how often it was seen.
     */
    private static final class Capture {
        final long end;
        final Map<String, Integer> accessors = new HashMap<String, Integer>();

        Capture(long end) {
            this.end = end;
        }
    }

    public MemoryOperationScheduler(Scheduler scheduler, CommonServices commonServices, InstanceCountManager instanceCounts,
                                    MemoryConfigApplier objects, CacheHookManager cacheHooks, InstrumentationContext context) {
        super(scheduler);
        this.commonServices = commonServices;
        this.instanceCounts = instanceCounts;
        this.cacheHooks = cacheHooks;
        // The counter reset runs on its own fixed schedule, first after 60 seconds and then every
        // 60 seconds, separately from this task's periodic run.
        scheduler.schedule(new ResetCounterTask(this), 60L, 60L, AgentTimeUnit.SECONDS);
    }

    protected void clear() {
        clearCache();
    }

    /** Starts capturing the accessors of each target for its number of milliseconds. */
    public void scheduleCaptures(Map<ActivityTraceTarget, Integer> targets) {
        // Each target's value is a duration in milliseconds: with now at 1000 and a value of
        // 30000, the capture ends at 31000. put replaces any capture already running for the
        // target and drops its accessors without reporting them.
        long now = System.currentTimeMillis();
        for (Map.Entry<ActivityTraceTarget, Integer> target : targets.entrySet()) {
            captures.put(target.getKey(), new Capture(now + target.getValue()));
            instrument(target.getKey(), true);
        }
    }

    /** An access to the monitored object of this id (-1: to no object in particular, counted for every capture). */
    public void onObjectEvent(long objectId) {
        // Counted for every event, even when no capture matches.
        counter.incrementAndGet();
        String accessor = null;
        for (Map.Entry<ActivityTraceTarget, Capture> capture : captures.entrySet()) {
            // The event's id is compared with the target's class id. An id of -1 skips this
            // filter, so the event reaches every capture.
            if (objectId != -1L && capture.getKey().getClassId() != objectId) {
                continue;
            }
            // The stack is walked at most once per event, and only when some capture matches, so
            // events that match no capture never walk the stack.
            if (accessor == null) {
                accessor = caller();
            }
            Map<String, Integer> accessors = capture.getValue().accessors;
            // Locked because several application threads may count into the same capture while
            // report copies and clears it.
            synchronized (accessors) {
                Integer count = accessors.get(accessor);
                // With 50 accessors already held, a new accessor is dropped, but an existing one
                // still counts up, for example from 3 to 4.
                if (count != null || accessors.size() < MAX_ACCESSORS) {
                    accessors.put(accessor, count == null ? 1 : count + 1);
                }
            }
        }
    }

    /** Sends the accessors captured so far; the captures go on. */
    public void flushCache() {
        // report clears each capture's accessors after copying them, so a later report sends only
        // what was seen since this flush.
        for (Map.Entry<ActivityTraceTarget, Capture> capture : captures.entrySet()) {
            report(capture.getKey(), capture.getValue());
        }
    }

    /** Ends the captures whose time is up, sending their accessors. */
    public void evictExpired() {
        long now = System.currentTimeMillis();
        // The ConcurrentHashMap entry iterator allows remove during iteration, and events may keep
        // arriving for other captures meanwhile.
        for (Iterator<Map.Entry<ActivityTraceTarget, Capture>> it = captures.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<ActivityTraceTarget, Capture> capture = it.next();
            // A capture expires once now reaches end, so a capture scheduled for 0 ms ends at the
            // next run.
            if (now >= capture.getValue().end) {
                it.remove();
                // The capture is removed from the map first, so new events stop reaching it before
                // its accessors are reported.
                instrument(capture.getKey(), false);
                report(capture.getKey(), capture.getValue());
                // Only targets that have a type and an object id other than -1 get a status.
                if (capture.getKey().getType() != null && capture.getKey().getObjectId() != -1L) {
                    statuses.put(capture.getKey().getObjectId(), AppAgentOperationStatus.SUCCESSFUL);
                }
            }
        }
    }

    /** Ends every capture without sending anything. */
    public void clearCache() {
        // Removing keys while iterating is allowed for a ConcurrentHashMap. The accessors of the
        // removed captures are discarded.
        for (ActivityTraceTarget target : captures.keySet()) {
            captures.remove(target);
            instrument(target, false);
        }
    }

    public Map<Long, AppAgentOperationStatus> getOperationStatuses() {
        // Copies the statuses, then removes the copied ids, so each status is handed out once.
        Map<Long, AppAgentOperationStatus> result = new HashMap<Long, AppAgentOperationStatus>(statuses);
        statuses.keySet().removeAll(result.keySet());
        return result;
    }

    public void run() {
        // Each periodic run only ends expired captures; flushing and clearing happen only through
        // explicit calls.
        evictExpired();
    }

    private void instrument(ActivityTraceTarget target, boolean on) {
        // Constructor accessors turn instance counting on or off by the target's name. Cache
        // accessors register or unregister cache methods by class id. Other target types get no
        // instrumentation.
        if (target.getType() == ActivityTraceTargetType.CONSTRUCTOR_ACCESSOR) {
            if (on) {
                instanceCounts.startCounting(Collections.singleton(target.getName()));
            } else {
                instanceCounts.stopCounting(Collections.singleton(target.getName()));
            }
        } else if (target.getType() == ActivityTraceTargetType.CACHE_ACCESSOR) {
            if (on) {
                cacheHooks.registerCacheMethods(Collections.singleton(target.getClassId()));
            } else {
                cacheHooks.unregisterCacheMethods(Collections.singleton(target.getClassId()));
            }
        }
    }

    private void report(ActivityTraceTarget target, Capture capture) {
        Map<String, String> properties = new HashMap<String, String>();
        // The copy and the clear happen under the same lock that onObjectEvent takes, so each
        // counted access goes into at most one report.
        synchronized (capture.accessors) {
            for (Map.Entry<String, Integer> accessor : capture.accessors.entrySet()) {
                properties.put(accessor.getKey(), String.valueOf(accessor.getValue()));
            }
            capture.accessors.clear();
        }
        // Nothing is published for a capture that saw no access.
        if (!properties.isEmpty()) {
            // Targets without a type are summarised by their metric name instead of their name.
            String summary = target.getType() != null ? target.getName() : target.getMetricName();
            commonServices.publishEvent(new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO,
                    EventType.MEMORY, properties, summary));
        }
    }

    static AtomicInteger getCounter(MemoryOperationScheduler scheduler) {
        return scheduler.counter;
    }

    /** The first method on the thread's stack outside the agent and the JDK's thread class. */
    private static String caller() {
        // The stack begins with the frame of Thread.getStackTrace itself, followed by the agent's
        // own frames, which is why both are skipped. The returned text is the frame's class,
        // method, file and line.
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            String className = frame.getClassName();
            if (!className.startsWith(AGENT_PACKAGE) && !className.equals(Thread.class.getName())) {
                return frame.toString();
            }
        }
        // When every frame belongs to the agent or to Thread, the accessor is the text "null", so
        // such accesses still count under a single key.
        return String.valueOf((Object) null);
    }
}
