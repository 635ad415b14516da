/*
 * Caps how many entities a monitor registers and batches them for sending. register first returns
 * a known id; otherwise it admits a key only while fewer than maxEntries keys are registered,
 * putting it in both registered and pendingConfigs. EventFlushTask and EventDropReporter,
 * scheduled in the constructor, reach the pending map, the batches, the id map and the drop
 * counter through the static accessors. unregister removes a key from all three maps, so that key
 * can be admitted again. stop sets the flag the tasks read and cancels both tasks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the monitors that register entities with the controller as diagnostic data, up to a limit. An entity to
 * register waits until the next flush ({@link EventFlushTask}), which sends the waiting ones together and keeps the
 * ids the controller answered with; one over the limit is dropped. While the limit is reached, an event says so at
 * most once a report interval, and the drops are reported once a report interval ({@link EventDropReporter}).
 */
public abstract class AbstractMonitor {

    final String name;
    final CommonServices eventService;
    final Logger logger;
    final ErrorBatchResolver errorBatchResolver;
    final int maxEntries;
    final long reportIntervalMillis;
    /**
     * Every admitted key, including those still waiting to be sent; its size is what maxEntries
     * bounds.
     */
    private final Map<String, AgentConfig> registered = new ConcurrentHashMap<String, AgentConfig>();
    /**
     * Keys admitted but not yet sent; register fills it and the flush task reads it through
     * getPendingConfigs.
     */
    private final ConcurrentKeyedMap<String, AgentConfig> pendingConfigs = new ConcurrentKeyedMap<String, AgentConfig>();
    /**
     * Working collections of the flush task; the LinkedHashSet keeps configs in the order they
     * were added.
     */
    private final Set<AgentConfig> configBatch = new LinkedHashSet<AgentConfig>();
    private final List<ApplicationDiagnosticData> requestBatch = new ArrayList<ApplicationDiagnosticData>();
    /**
     * Ids the controller assigned, by key. Once a key is here, register returns its id at once
     * without touching the limit.
     */
    private final ConcurrentMap<String, Long> registeredIds = new ConcurrentHashMap<String, Long>();
    /**
     * Count of registrations turned away; read and overwritten only through the static accessors.
     */
    private final AtomicInteger droppedCount = new AtomicInteger();
    private final ScheduledTask flushTask;
    private final ScheduledTask dropReportTask;
    /**
     * Outcome of the latest limit check, overwritten on every register that reaches the check, so
     * it reflects only the last attempt.
     */
    volatile boolean full;
    private volatile boolean stopped;

    protected AbstractMonitor(ErrorBatchResolver errorBatchResolver, CommonServices commonServices, LoggerAdapter loggerAdapter,
                              Logger logger, int maxEntries, int initialIntervalSeconds, int minIntervalSeconds,
                              int maxIntervalSeconds, int reportIntervalSeconds, int maxAgeSeconds) {
        this.name = getClass().getSimpleName();
        this.errorBatchResolver = errorBatchResolver;
        this.eventService = commonServices;
        this.logger = logger;
        this.maxEntries = maxEntries;
        // Multiplying by 1000L keeps the product in long arithmetic. For example, 3,000,000
        // seconds gives 3,000,000,000 ms, which would overflow an int.
        this.reportIntervalMillis = reportIntervalSeconds * 1000L;
        Scheduler scheduler = AgentConfiguration.getScheduler();
        // The flush task first runs after initialIntervalSeconds and then repeats with a fixed
        // delay of minIntervalSeconds.
        this.flushTask = scheduler.scheduleWithFixedDelay(new EventFlushTask(this, this), initialIntervalSeconds,
                minIntervalSeconds, AgentTimeUnit.SECONDS);
        // Drop reports start one report interval after construction and repeat at that same
        // interval.
        this.dropReportTask = scheduler.scheduleWithFixedDelay(new EventDropReporter(this, this), reportIntervalSeconds,
                reportIntervalSeconds, AgentTimeUnit.SECONDS);
    }

    protected abstract EventType getEventType();

    protected abstract ApplicationDiagnosticData createDiagnosticData(ErrorBatchResolver errorBatchResolver, String diagnosticString,
                                                                      String svrId, String appId, Map<String, String> detailMap);

    /** @return the id of the entity once the controller gave one, else null (it is sent with the next flush) */
    public Long register(AgentConfig cfg) {
        // A key the controller already answered for returns its id before the limit check, so a
        // known entity is never counted as a drop.
        Long id = registeredIds.get(cfg.getKey());
        if (id != null) {
            return id;
        }
        // A key already in registered passes even at the limit. Example: with maxEntries 2 and
        // keys a and b registered, registering c sets full and counts a drop, while registering a
        // again does neither.
        full = !registered.containsKey(cfg.getKey()) && registered.size() >= maxEntries;
        if (full) {
            droppedCount.incrementAndGet();
            return null;
        }
        // The key also goes to pending so the next flush sends it; register keeps returning null
        // until the controller's id lands in registeredIds.
        registered.put(cfg.getKey(), cfg);
        pendingConfigs.put(cfg.getKey(), cfg);
        return null;
    }

    /** @return whether the last entity to register was dropped, the limit being reached */
    public boolean isFull() {
        return full;
    }

    public void unregister(AgentConfig cfg) {
        registered.remove(cfg.getKey());
        pendingConfigs.remove(cfg.getKey());
        registeredIds.remove(cfg.getKey());
    }

    /** Ends the flushes and the drop reports. */
    public void stop() {
        stopped = true;
        flushTask.cancel(false);
        dropReportTask.cancel(false);
    }

    static boolean isStopped(AbstractMonitor monitor) {
        return monitor.stopped;
    }

    static ConcurrentKeyedMap<String, AgentConfig> getPendingConfigs(AbstractMonitor monitor) {
        return monitor.pendingConfigs;
    }

    static Set<AgentConfig> getConfigBatch(AbstractMonitor monitor) {
        return monitor.configBatch;
    }

    static List<ApplicationDiagnosticData> getRequestBatch(AbstractMonitor monitor) {
        return monitor.requestBatch;
    }

    static ConcurrentMap getRegisteredIds(AbstractMonitor monitor) {
        return monitor.registeredIds;
    }

    static int getDroppedCount(AbstractMonitor monitor) {
        return monitor.droppedCount.get();
    }

    static void setDroppedCount(AbstractMonitor monitor, int count) {
        monitor.droppedCount.set(count);
    }
}
