/*
 * Declares everything that varies by kind of agent: naming, threads, BCI engine setup, call stack
 * collection, snapshots, metric collectors, configuration handling and file upload. The kernel
 * holds one implementation, chosen by agent type. AgentConfigApplier reaches it through
 * AgentBootstrap to register entry and exit point handlers. The default methods form chains:
 * notifyTransactionsChanged calls requestSync, which calls flushConfig, and createMetricsForId
 * calls createMetrics. An override of a later link therefore takes effect through every earlier
 * one.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotController;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService5;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackTracker2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ThresholdSource;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.agent.util.BciEngine;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.FileSizeLimiter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileFilter;

/**
 * What differs between the kinds of agent the kernel can run as: the agent {@link AgentBootstrap} loads for the
 * agent type is one of these.
 */
public interface AgentContract {

    String getVersion();

    String getKernelName();

    /**
     * Called when the controller enables the agent.
     */
    void enable(Object state, Logger logger);

    /**
     * Called when the controller disables the agent.
     */
    void disable();

    BciEngine createBciEngine(String host, String port);

    BusinessTransactionType getBusinessTransactionType();

    TransactionEntryPointType getEntryPointType();

    Thread getThread(TransactionContext2 transactionContext);

    Thread createThread(TransactionContext btCtx);

    String getExtraInfo();

    String getAgentType();

    String getAgentName();

    /**
     * Fills the entry point and exit point handlers (indexed by the ordinal of their type) this kind of agent monitors.
     */
    void initExitPointHandlers(EntryPointDelegate[] entryPointHandlers, BackendConfigurable[] exitPointMonitors,
                               ConcurrentKeyedMap<String, BackendConfigurable> exitHandlerMap, AgentContext appContext);

    void applyTimestampOffset(ClockOffset offset);

    CallStackTracker createCallStackCollector(Scheduler scheduler, SnapshotController snapshotService,
                                              CommonServices commonServices, boolean multinode);

    /**
     * The form that the interface-typed default below forwards to.
     */
    void attachTransaction(CallStackTracker callStackCollector, TransactionContext snapshotCtx);

    /**
     * The same for a collector and a transaction known by their interfaces: handed on when they are of the kinds above.
     */
    default void attachTransaction(CallStackTracker2 callStackCollector, TransactionContext2 snapshotCtx) {
        // Both checks must pass. A collector or transaction of any other kind, or a null for
        // either argument, is ignored without error.
        if (callStackCollector instanceof CallStackTracker && snapshotCtx instanceof TransactionContext) {
            attachTransaction((CallStackTracker) callStackCollector, (TransactionContext) snapshotCtx);
        }
    }

    void handleSnapshot(SnapshotService5 snapshotService);

    /**
     * Adds what this kind of agent knows of the request to the snapshot segment sent for it.
     */
    void enrichSegment(RequestSegmentData segment, SnapshotContext snapshot);

    RequestCounter getRequestCounter(RequestCounter.Type backendId);

    ThresholdSource createMetricCollector(MetricFactory metricFactory);

    ThresholdSource createIntervalMetricCollector(MetricFactory metricFactory, long granularity);

    TransactionExitPointType getExitPointType();

    boolean isCallGraphEnabled();

    void setTransactionFlag(boolean transactionDiscoveryFlag);

    void configureBciEngine(BciEngineService bciEngine, boolean isEnhance);

    BciEngine createDataStore(String migDirAbsPath, String uploadFilePath);

    void uploadFiles(File[] outFiles, FileSizeLimiter fileSizeLimiter, File hsErrFolder, FileFilter fileFilter);

    void handleAppConfig(ApplicationConfiguration appConfig, TransactionMonitor trxMonitor, Logger logger);

    void handleErrorConfig(ErrorConfiguration errorConfiguration, Logger logger);

    void applyAgentConfig(AgentSettings agentConfig, Logger logger);

    void recordConfigChange(long timeStamp, long itemId, String configItem);

    void startConfigHandler();

    void stopConfigHandler();

    void resetConfigHandler();

    void flushConfig();

    /** Asks for the next exchange with the controller, which carries what the agent has to send. */
    default void requestSync() {
        // By default, the next exchange is requested by flushing the configuration.
        flushConfig();
    }

    /** The business transactions changed: the next exchange with the controller carries them. */
    default void notifyTransactionsChanged() {
        // Goes through requestSync rather than straight to flushConfig, so an agent that overrides
        // requestSync changes this call too.
        requestSync();
    }

    /** The metrics of a new business transaction of the application of that id. */
    default com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetrics createMetrics(String applicationId) {
        // Returns a new BusinessTransactionMetrics on each call whatever the application id, so no
        // two transactions share one metrics object.
        return new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BusinessTransactionMetrics();
    }

    default com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetrics createMetricsForId(String applicationId, long transactionId) {
        // By default the transaction id plays no part: the result is whatever createMetrics gives
        // for the application.
        return createMetrics(applicationId);
    }
}
