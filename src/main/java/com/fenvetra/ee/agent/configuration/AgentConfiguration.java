/*
 * Static holder of the configuration context, three AgentScheduler pools and the snapshot queue
 * bounds. All are volatile, so unsynchronized getters see the latest assignment. init replaces the
 * context and makes sure the shared scheduler exists; configure and initThreadPools both run init
 * first. The many scheduler, event bus and platform getters all return the one shared scheduler,
 * built on demand with two threads. cleanup shuts every pool down and clears it; the shared
 * scheduler comes back on its next use, while the consumer and worker pools stay null until
 * initThreadPools runs again.
 */
package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler2;
import com.fenvetra.ee.agent.util.AbstractToggleService;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.EventBus;
import com.fenvetra.ee.util.spi.PlatformServices;
import com.fenvetra.ee.util.spi.Scheduler;

/**
 * The agent's process-wide facilities: the current configuration context and the schedulers the agent's tasks and
 * events run on. The kernel sets them up at its start ({@link #init}); the proxy sizes its pools itself.
 */
public class AgentConfiguration {

    private static final int DEFAULT_THREADS = 2;

    private static volatile ConfigurationContext current;
    private static volatile AgentScheduler scheduler;
    private static volatile AgentScheduler consumerExecutor;
    private static volatile AgentScheduler workerExecutor;
    private static volatile QueueBounds snapshotQueueBounds;

    /** The bounds a queue is made with: its size, what it does with an element past it and the service it tells. */
    public static final class QueueBounds {
        public final int maxSize;
        public final BoundsPolicy policy;
        public final AbstractToggleService monitor;
        public final AgentLogger logger;

        QueueBounds(int maxSize, BoundsPolicy policy, AbstractToggleService monitor, AgentLogger logger) {
            this.maxSize = maxSize;
            this.policy = policy;
            this.monitor = monitor;
            this.logger = logger;
        }
    }

    public static synchronized void init(AgentLogger logger) {
        current = new ConfigurationContext(logger);
        // Builds the shared scheduler only if none exists, so calling init again keeps the
        // existing one.
        getInstance();
    }

    /**
     * Sizes the shared scheduler (the proxy's start).
     */
    public static synchronized void configure(int threadCount, AgentLogger logger) {
        init(logger);
        // The scheduler cannot be null here, because init has just ensured it exists.
        scheduler.setThreads(threadCount);
    }

    /**
     * Creates the pools that consume the messages of the language agents and do their work (the proxy's start).
     */
    public static synchronized void initThreadPools(int consumerThreads, int workerThreads, AgentLogger logger) {
        init(logger);
        consumerExecutor = new AgentScheduler("agent-consumer", consumerThreads);
        workerExecutor = new AgentScheduler("agent-worker", workerThreads);
    }

    /**
     * Null until init first runs.
     */
    public static ConfigurationContext getCurrent() {
        return current;
    }

    /**
     * Synchronized so that two threads racing on first use cannot each build a scheduler.
     */
    public static synchronized AgentScheduler getInstance() {
        if (scheduler == null) {
            scheduler = new AgentScheduler("agent-scheduler", DEFAULT_THREADS);
        }
        return scheduler;
    }

    /**
     * Each of these getters returns the same shared scheduler object, seen through a different
     * interface.
     */
    public static Scheduler getScheduler() {
        return getInstance();
    }

    public static PlatformServices getPlatform() {
        return getInstance();
    }

    /** Takes what follows the JVM's garbage collectors; no part of the agent asks for it. */
    public static void setLogHandler(com.fenvetra.ee.agent.appagent.services.jmxservice.GcListener handler) {
    }

    public static EventBus getEventBus() {
        return getInstance();
    }

    public static EventBus getServiceProvider() {
        return getInstance();
    }

    public static Scheduler getTaskScheduler() {
        return getInstance();
    }

    public static Scheduler getFastScheduler() {
        return getInstance();
    }

    /** The interval, in milliseconds, a snapshot samples its call stack at while snapshots are enabled. */
    public static int getEnabledInterval() {
        return SnapshotService4.samplingRate;
    }

    /** The interval while snapshots are disabled: a snapshot still taken samples at a backed-off rate. */
    public static int getDisabledInterval() {
        // The enabled rate multiplied by CallStackSampler2.BACKOFF_FACTOR, read afresh on every
        // call.
        return SnapshotService4.samplingRate * CallStackSampler2.BACKOFF_FACTOR;
    }

    /** The most call stack samples one snapshot keeps. */
    public static int getSnapshotLimit() {
        return SnapshotService4.captureLimit;
    }

    /** Sets the bounds of the snapshot segment queues made from now on. */
    public static void configureSnapshotQueueBounds(int level, int maxSize, BoundsPolicy policy, AbstractToggleService monitor, AgentLogger logger) {
        // Replaces the bounds as a whole, and only affects queues made after this call.
        snapshotQueueBounds = new QueueBounds(maxSize, policy, monitor, logger);
    }

    /** Takes the bounds of the call queue; the agent makes no call queue. */
    public static void configureCallQueueBounds(int level, int maxSize, BoundsPolicy policy, AbstractToggleService monitor, AgentLogger logger) {
    }

    /**
     * Null until configureSnapshotQueueBounds runs.
     */
    public static QueueBounds getSnapshotQueueBounds() {
        return snapshotQueueBounds;
    }

    public static Scheduler getConsumerExecutor() {
        // Null until initThreadPools runs, and again after cleanup.
        return consumerExecutor;
    }

    public static Scheduler getWorkerExecutor() {
        return workerExecutor;
    }

    /**
     * Stops every scheduler; a later use starts the shared one again.
     */
    public static synchronized void cleanup() {
        AgentScheduler[] all = {scheduler, consumerExecutor, workerExecutor};
        // Null entries are skipped, since the proxy pools may never have been made.
        for (AgentScheduler s : all) {
            if (s != null) {
                s.shutdown();
            }
        }
        // Clearing the fields lets getInstance build a fresh two-thread scheduler on its next
        // call.
        scheduler = null;
        consumerExecutor = null;
        workerExecutor = null;
    }
}
