/*
 * Runs a periodic resolution pass whose data and maps the subclasses own. When a scheduler is
 * given, the constructor schedules run every 60 seconds. Each run takes the pending diagnostic
 * data from the subclass and sends it through the subclass's batch resolver. It then stores every
 * returned id as a ComponentKey in the subclass's key map and hands the ids to the processor. The
 * base keeps only the channel and the processor; the keys, entries and counters all come from the
 * abstract getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorBatchResolver;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the trackers of errors the agent counts under keys of its own: once a minute, while the agent is
 * registered, the keys without an id go to the controller to be resolved, and the ids that came back are kept
 * and handed to the error event processor.
 */
public abstract class AbstractErrorTracker implements Runnable {

    /**
     * Used as both the first delay and the period, so the first pass runs one minute after
     * construction.
     */
    private static final long RESOLVE_INTERVAL_SECONDS = 60L;

    private final IConfigurationChannel configurationChannel;
    private final ErrorEventProcessor processor;

    /** A tracker that resolves nothing by itself. */
    protected AbstractErrorTracker() {
        // With no scheduler, run is never scheduled, and with no channel a direct call to run
        // returns at once.
        this(null, null, null);
    }

    protected AbstractErrorTracker(IConfigurationChannel configurationChannel, ErrorEventProcessor processor, Scheduler scheduler) {
        this.configurationChannel = configurationChannel;
        this.processor = processor;
        // A null scheduler leaves the tracker unscheduled, so passes happen only when run is
        // called directly.
        if (scheduler != null) {
            scheduler.schedule(this, RESOLVE_INTERVAL_SECONDS, RESOLVE_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
        }
    }

    protected abstract Logger getLogger();

    protected abstract ErrorBatchResolver getBatchResolver();

    /** The ids resolved so far, by key. */
    protected abstract ConcurrentKeyedMap<String, ComponentKey> getComponentKeys();

    /** What is tracked under each key. */
    protected abstract ConcurrentKeyedMap<String, ?> getEntries();

    protected abstract AtomicInteger getEntryCount();

    /** The name the tracker's messages go under. */
    protected abstract String getDiagnosticName();

    /** The diagnostic data of the keys still to be resolved. */
    protected abstract List<ApplicationDiagnosticData> getDiagnosticData();

    public void run() {
        ErrorBatchResolver resolver = getBatchResolver();
        // The pass is skipped until the channel reports the agent initialized and enabled, and
        // whenever the subclass gives no resolver; pending keys then wait for a later pass.
        if (configurationChannel == null || resolver == null || !configurationChannel.isInitializedAndAgentEnabled()) {
            return;
        }
        try {
            List<ApplicationDiagnosticData> data = getDiagnosticData();
            // An empty batch ends the pass without calling the resolver.
            if (data.isEmpty()) {
                return;
            }
            Map<String, Long> ids = resolver.resolve(data, getLogger()).getIds();
            // A null id map means nothing was resolved this pass; the keys stay without an entry
            // in the key map.
            if (ids == null) {
                return;
            }
            for (Map.Entry<String, Long> id : ids.entrySet()) {
                // Only keys the resolver returned get an entry; the others stay unresolved.
                getComponentKeys().put(id.getKey(), new ComponentKey(id.getValue()));
            }
            // The processor is optional; without one the ids are only stored.
            if (processor != null) {
                processor.applyCounts(ids);
            }
            if (getLogger().isDebugEnabled()) {
                // For example, 3 ids returned while 10 entries are counted logs "3 of 10 keys
                // resolved".
                getLogger().debug(getDiagnosticName() + ": " + ids.size() + " of " + getEntryCount() + " keys resolved");
            }
        } catch (RuntimeException e) {
            // A runtime failure in the resolver, the maps or the processor is logged and does not
            // leave run.
            getLogger().error(getDiagnosticName() + ": keys not resolved", e);
        }
    }
}
