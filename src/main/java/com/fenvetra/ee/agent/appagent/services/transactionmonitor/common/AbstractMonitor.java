package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the monitors that register entities with the controller as diagnostic data, up to a limit: an entity gets
 * the id the controller answers with; one over the limit is dropped, and the drops are reported as an event at most
 * once a report interval.
 */
public abstract class AbstractMonitor {

    final String name;
    final CommonServices eventService;
    final Logger logger;
    private final ErrorBatchResolver errorBatchResolver;
    private final int maxEntries;
    private final long reportIntervalMillis;
    private final Map<String, AgentConfig> registered = new ConcurrentHashMap<String, AgentConfig>();
    private final AtomicInteger droppedCount = new AtomicInteger();
    private volatile boolean full;

    protected AbstractMonitor(ErrorBatchResolver errorBatchResolver, CommonServices commonServices, LoggerAdapter loggerAdapter,
                              Logger logger, int maxEntries, int initialIntervalSeconds, int minIntervalSeconds,
                              int maxIntervalSeconds, int reportIntervalSeconds, int maxAgeSeconds) {
        this.name = getClass().getSimpleName();
        this.errorBatchResolver = errorBatchResolver;
        this.eventService = commonServices;
        this.logger = logger;
        this.maxEntries = maxEntries;
        this.reportIntervalMillis = reportIntervalSeconds * 1000L;
    }

    protected abstract EventType getEventType();

    protected abstract ApplicationDiagnosticData createDiagnosticData(ErrorBatchResolver errorBatchResolver, String diagnosticString,
                                                                      String svrId, String appId, Map<String, String> detailMap);

    /** @return the id of the entity once the controller gave one, else null */
    public Long register(AgentConfig cfg) {
        full = !registered.containsKey(cfg.getKey()) && registered.size() >= maxEntries;
        if (full) {
            droppedCount.incrementAndGet();
            if (eventService.shouldReport(getEventType(), reportIntervalMillis)) {
                new EventDropReporter(this, this).run();
            }
            return null;
        }
        registered.put(cfg.getKey(), cfg);
        ApplicationDiagnosticData data = createDiagnosticData(errorBatchResolver, cfg.getKey(), cfg.getName(), cfg.getSummary(),
                cfg.getProperties());
        Map<String, Long> ids = errorBatchResolver.resolve(Collections.singletonList(data), logger).getIds();
        return ids == null ? null : ids.get(cfg.getKey());
    }

    /** @return whether the last entity to register was dropped, the limit being reached */
    public boolean isFull() {
        return full;
    }

    public void unregister(AgentConfig cfg) {
        registered.remove(cfg.getKey());
    }

    static int getDroppedCount(AbstractMonitor monitor) {
        return monitor.droppedCount.get();
    }

    static void setDroppedCount(AbstractMonitor monitor, int count) {
        monitor.droppedCount.set(count);
    }
}
