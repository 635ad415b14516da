/*
 * The scheduled task reaches this service's state through the static accessors: the operation
 * queue, the status map keyed by operation id, the processor and the logger. OperationQueue keeps
 * at most one operation in progress. poll hands that operation out again on every run until
 * setCurrentOperation clears it, and only then takes the next pending one.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.OperationRequest;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Carries out, one at a time, the operations that set a logger's level once their delay has passed, and keeps the
 * outcome of each by operation id. The processor given is called on each run after the current operation is
 * handled.
 */
class MonitorService {
    private static final Logger logger = Logger.getLogger(MonitorService.class);

    private final OperationQueue operationQueue = new OperationQueue();
    /**
     * Outcomes by operation id; a ConcurrentHashMap rejects null keys and null values.
     */
    private final Map<Long, AppAgentOperationStatus> operationStatuses =
            new ConcurrentHashMap<Long, AppAgentOperationStatus>();
    private final LogOperationProcessor operationProcessor;
    private volatile boolean stopped;

    MonitorService(LogOperationProcessor operationProcessor) {
        this.operationProcessor = operationProcessor;
    }

    /** Runs the operations, one check every period. */
    void start(Scheduler scheduler, long periodSeconds) {
        // The period serves as both the first delay and the spacing between runs.
        scheduler.scheduleWithFixedDelay(new OperationLevelTask(this, null), periodSeconds, periodSeconds, AgentTimeUnit.SECONDS);
    }

    static boolean isStopped(MonitorService service) {
        return service.stopped;
    }

    static OperationQueue getOperationQueue(MonitorService service) {
        return service.operationQueue;
    }

    static Map<Long, AppAgentOperationStatus> getOperationStatuses(MonitorService service) {
        return service.operationStatuses;
    }

    static Logger getLogger(MonitorService service) {
        // Ignores its argument, because the logger is shared by every instance.
        return logger;
    }

    static LogOperationProcessor getOperationProcessor(MonitorService service) {
        return service.operationProcessor;
    }

    /** The operations waiting, and the one in progress until it is cleared. */
    static final class OperationQueue {
        /**
         * A ConcurrentLinkedQueue needs no lock of its own; poll reads it while holding this
         * queue's lock.
         */
        private final Queue<OperationRequest> pending = new ConcurrentLinkedQueue<OperationRequest>();
        /**
         * Guarded by this queue's lock; null when no operation is in progress.
         */
        private OperationRequest current;

        /** The operation in progress, else the next one waiting, which is then in progress. */
        synchronized OperationRequest poll() {
            // Holding the current operation until it is cleared keeps the queue serial: with A and
            // B pending, poll returns A on each run until setCurrentOperation(null), and then
            // returns B.
            if (current == null) {
                current = pending.poll();
            }
            return current;
        }

        /**
         * Passing null ends the current operation, so the next poll takes from pending.
         */
        synchronized void setCurrentOperation(OperationRequest request) {
            current = request;
        }

        /** Whether the logger of the operation in progress has the level the operation asks for. */
        synchronized boolean isSuccessful() {
            // With no operation, or one lacking a logger name or level, the answer is false
            // instead of an exception.
            if (current == null || current.getLoggerName() == null || current.getLevel() == null) {
                return false;
            }
            Level level = Logger.getLogger(current.getLoggerName()).getLevel();
            // Levels are compared by their integer values; a logger with no level of its own gives
            // null here and counts as not successful.
            return level != null && level.toInt() == current.getLevel().toInt();
        }
    }
}
