/*
 * Runs one round of transient operations per run call. Two threads can meet here:
 * onOperationsComplete only queues results, while run drains that queue on its own thread.
 * Handlers sit in a concurrent map keyed by String.valueOf of their session type, so
 * registerHandler may run during a round. Subclasses supply the controller calls that fetch the
 * operations and send the results.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.events.TransientOperation;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Fetches the transient operations the controller asks for, runs each with the handler of its session type and
 * reports the results, with those the handlers hand out later and those of operations scheduled with this service
 * as their callback. One round per {@link #run()}. Handlers are looked up by their session type.
 */
public abstract class TransientEventService implements Runnable, OperationCallback {

    protected final AgentLogger logger;

    protected final TransientOperationConfig config;

    /**
     * The skew handler is taken from the config at construction, and this class never reads it.
     */
    protected final SkewHandler clockSkewMonitor;

    /**
     * Kept for subclasses, since this class never calls the scheduler.
     */
    protected final Scheduler scheduler;

    /**
     * Keys are session types turned into strings, so constructor keys of any type line up with the
     * getSessionType lookups.
     */
    private final Map<String, TransientOperationHandler> handlers = new ConcurrentHashMap<String, TransientOperationHandler>();

    /**
     * Results handed in from other threads wait here, without bound, until the next run drains
     * them.
     */
    private final Queue<TransientEventData> completedResults = new ConcurrentLinkedQueue<TransientEventData>();

    protected TransientEventService(AgentLogger logger, TransientOperationConfig config,
                                    Map<?, TransientOperationHandler> handlers, Scheduler scheduler) {
        this.logger = logger;
        this.config = config;
        this.clockSkewMonitor = config.getSkewHandler();
        // Copies the given map, so later changes to it do not reach this service. A null key
        // becomes the string null.
        for (Map.Entry<?, TransientOperationHandler> entry : handlers.entrySet()) {
            this.handlers.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        this.scheduler = scheduler;
    }

    /**
     * Adds the handler of the operations of its session type, in place of one registered before for that type.
     */
    public void registerHandler(TransientOperationHandler handler) {
        handlers.put(String.valueOf(handler.getSessionType()), handler);
    }

    public void onOperationsComplete(Set<TransientEventData> results) {
        // A null set is ignored, and every element of a non-null set is queued.
        if (results != null) {
            completedResults.addAll(results);
        }
    }

    /**
     * Called once at the start of each round. If it throws, the round ends before the queue is
     * touched, so queued results wait for the next round.
     */
    protected abstract List<TransientOperation> fetchPendingEvents(AgentLogger logger) throws Exception;

    /**
     * Receives every result of one round in a single list, and is called only when that list is
     * non-empty.
     */
    protected abstract List<TransientOperation> reportTransientEvents(List<TransientEventData> events, AgentLogger logger)
            throws Exception;

    public void run() {
        try {
            List<TransientEventData> results = new ArrayList<TransientEventData>();
            for (TransientOperation operation : fetchPendingEvents(logger)) {
                // An operation whose session type has no handler is logged and skipped, and the
                // rest of the round goes on.
                TransientOperationHandler handler = handlers.get(String.valueOf(operation.getSessionType()));
                if (handler == null) {
                    logger.warn("No handler for transient operation of session type " + operation.getSessionType());
                    continue;
                }
                TransientEventData result = handler.handleOperation(operation);
                // Null results are dropped, so an operation may yield nothing to report.
                if (result != null) {
                    results.add(result);
                }
            }
            for (TransientOperationHandler handler : handlers.values()) {
                // Inactive handlers are not asked for results, and an active one may return null
                // when nothing is pending.
                List<TransientEventData> later = handler.isActive() ? handler.getResults() : null;
                if (later != null) {
                    results.addAll(later);
                }
            }
            // Polls until the queue is empty. Results added by another thread during the drain may
            // be taken in this round or wait for the next.
            for (TransientEventData result = completedResults.poll(); result != null; result = completedResults.poll()) {
                results.add(result);
            }
            // The report is skipped entirely when nothing was gathered.
            if (!results.isEmpty()) {
                reportTransientEvents(results, logger);
            }
        } catch (Exception e) {
            // A failure in the fetch, in a handler or in the report is logged and ends the round.
            // Results gathered so far, including those drained from the queue, are not kept for
            // the next round.
            logger.warn("Transient operations failed", e);
        }
    }
}
