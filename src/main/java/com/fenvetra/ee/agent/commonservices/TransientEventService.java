package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.events.TransientOperation;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fetches the transient operations the controller asks for, runs each with the handler of its session type and
 * reports the results. One round per {@link #run()}.
 */
public abstract class TransientEventService implements Runnable {

    protected final AgentLogger logger;

    protected final TransientOperationConfig config;

    protected final SkewHandler clockSkewMonitor;

    protected final Scheduler scheduler;

    private final Map<?, TransientOperationHandler> handlers;

    protected TransientEventService(AgentLogger logger, TransientOperationConfig config,
                                    Map<?, TransientOperationHandler> handlers, Scheduler scheduler) {
        this.logger = logger;
        this.config = config;
        this.clockSkewMonitor = config.getSkewHandler();
        this.handlers = handlers;
        this.scheduler = scheduler;
    }

    protected abstract List<TransientOperation> fetchPendingEvents(AgentLogger logger) throws Exception;

    protected abstract List<TransientOperation> reportTransientEvents(List<TransientEventData> events, AgentLogger logger)
            throws Exception;

    public void run() {
        try {
            List<TransientEventData> results = new ArrayList<TransientEventData>();
            for (TransientOperation operation : fetchPendingEvents(logger)) {
                TransientOperationHandler handler = handlerFor(operation.getSessionType());
                if (handler == null) {
                    logger.warn("No handler for transient operation of session type " + operation.getSessionType());
                    continue;
                }
                TransientEventData result = handler.handleOperation(operation);
                if (result != null) {
                    results.add(result);
                }
            }
            if (!results.isEmpty()) {
                reportTransientEvents(results, logger);
            }
        } catch (Exception e) {
            logger.warn("Transient operations failed", e);
        }
    }

    private TransientOperationHandler handlerFor(String sessionType) {
        for (Map.Entry<?, TransientOperationHandler> entry : handlers.entrySet()) {
            if (String.valueOf(entry.getKey()).equals(sessionType)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
