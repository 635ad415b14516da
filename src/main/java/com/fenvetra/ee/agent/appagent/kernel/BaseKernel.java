/*
 * Supplies the default behaviour of an agent contract that runs inside the monitored JVM, relying
 * on getKernelName and getThread, which it does not define. Enabling and disabling write the
 * shared enabled flag of the kernel state. When a running JavaAgent has a lifecycle manager, the
 * change is passed on to it as well. Most hooks are empty or return fixed defaults. The rest build
 * call stack trackers, metric collectors and request counters, fill a snapshot segment, and hand
 * the error settings to the transaction monitor's context.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotController;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService5;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.DetailedCallStackTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.SimpleCallStackTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsOwner;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ThresholdSource;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.agent.util.BasicBciEngine;
import com.fenvetra.ee.agent.util.BciEngine;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.FileSizeLimiter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileFilter;

/**
 * What every kind of agent shares: its version (from the agent jar) and its switch on the agent's enabled state.
 */
public abstract class BaseKernel implements AgentContract {

    public String getVersion() {
        return BaseKernel.class.getPackage().getImplementationVersion();
    }

    public void enable(Object state, Logger logger) {
        // The flag is set first, so readers of the kernel state see the change even when no agent
        // is running yet or it has no lifecycle manager. Only then is the lifecycle manager told.
        AgentKernel.getInstance().setEnabled(true);
        JavaAgent agent = JavaAgent.getRunningInstance();
        if (agent != null && agent.getKernel().getLifeCycleManager() != null) {
            agent.getKernel().getLifeCycleManager().enable();
        }
        logger.info(getKernelName() + " enabled: " + state);
    }

    public void disable() {
        // Mirrors enable but logs nothing. With no running agent, only the flag changes.
        AgentKernel.getInstance().setEnabled(false);
        JavaAgent agent = JavaAgent.getRunningInstance();
        if (agent != null && agent.getKernel().getLifeCycleManager() != null) {
            agent.getKernel().getLifeCycleManager().disable();
        }
    }

    /*
     * The defaults below are the agent's own (it runs inside the monitored JVM); the proxy's kinds of agent
     * override them for the processes they stand for.
     */

    public Thread createThread(TransactionContext btCtx) {
        return getThread(btCtx);
    }

    public String getExtraInfo() {
        return null;
    }

    public String getAgentType() {
        // Needs initializing to have run first. Until then the kernel state's type is null and
        // calling name on it throws NullPointerException.
        return AgentKernel.getInstance().getAgentType().name();
    }

    public String getAgentName() {
        return getKernelName();
    }

    public void initExitPointHandlers(EntryPointDelegate[] entryPointHandlers, BackendConfigurable[] exitPointMonitors,
                                      ConcurrentKeyedMap<String, BackendConfigurable> exitHandlerMap,
                                      AgentContext appContext) {
        // no handlers shared by every kind of agent: each kind fills in its own
    }

    public void applyTimestampOffset(ClockOffset offset) {
        // the agent stamps its data with its own clock; only the proxy shifts the times of the agents it serves
    }

    public CallStackTracker createCallStackCollector(Scheduler scheduler, SnapshotController snapshotService,
                                                     CommonServices commonServices, boolean multinode) {
        // Multi-node transactions get the detailed tracker, and every other case gets the simple
        // one. Both are built from the same three collaborators.
        if (multinode) {
            return new DetailedCallStackTracker(scheduler, snapshotService, commonServices);
        }
        return new SimpleCallStackTracker(scheduler, snapshotService, commonServices);
    }

    public void attachTransaction(CallStackTracker callStackCollector, TransactionContext snapshotCtx) {
    }

    public void handleSnapshot(SnapshotService5 snapshotService) {
    }

    // What the segment of a snapshot carries of its request: its identity, thread, local start and component
    public void enrichSegment(RequestSegmentData segment, SnapshotContext snapshot) {
        TransactionContext2 context = snapshot.getTransactionContext();
        segment.setRequestGUID(snapshot.getRequestGUID());
        // The local start time comes from the transaction context's cache map, not from the
        // snapshot itself.
        segment.setLocalStartTime(context.getCacheMap().getStartTime());
        Thread thread = getThread(context);
        // The thread may be unknown. In that case the segment keeps no thread id or name, and no
        // error is raised.
        if (thread != null) {
            segment.setThreadID(Long.toString(ThreadUtils.getThreadId(thread)));
            segment.setThreadName(ThreadUtils.getThreadName(thread));
        }
        IConfigurationChannel channel = AgentKernel.getInstance().getAgentIdentity();
        // The channel exists only after the agent has started, so segments enriched earlier carry
        // no component id.
        if (channel != null) {
            segment.setApplicationComponentId(channel.getComponentID());
        }
    }

    public RequestCounter getRequestCounter(RequestCounter.Type backendId) {
        // Returns a new counter on every call, so callers that need one shared count must keep the
        // counter they get.
        return new RequestCounter(backendId);
    }

    public ThresholdSource createMetricCollector(MetricFactory metricFactory) {
        return new MetricsOwner(metricFactory);
    }

    public ThresholdSource createIntervalMetricCollector(MetricFactory metricFactory, long granularity) {
        // Builds the same collector type as createMetricCollector, with the granularity passed on.
        return new MetricsOwner(metricFactory, granularity);
    }

    public TransactionExitPointType getExitPointType() {
        // JDBC is the exit point type reported unless a subclass overrides this.
        return TransactionExitPointType.JDBC;
    }

    public boolean isCallGraphEnabled() {
        return true;
    }

    public void setTransactionFlag(boolean transactionDiscoveryFlag) {
        // Writes a static field on TransactionMonitor, so the flag is shared by the whole JVM
        // rather than kept per kernel.
        TransactionMonitor.discoveryEnabled = transactionDiscoveryFlag;
    }

    public void configureBciEngine(BciEngineService bciEngine, boolean isEnhance) {
        // The enhance flag maps directly onto the engine's enabled state: false disables the
        // engine.
        bciEngine.setEnabled(isEnhance);
    }

    public BciEngine createDataStore(String migDirAbsPath, String uploadFilePath) {
        // Both paths are ignored; every call returns a fresh BasicBciEngine.
        return new BasicBciEngine();
    }

    public void uploadFiles(File[] outFiles, FileSizeLimiter fileSizeLimiter, File hsErrFolder, FileFilter fileFilter) {
        // only the proxy bounds the files written for the agents it serves
    }

    public void handleAppConfig(ApplicationConfiguration appConfig, TransactionMonitor trxMonitor, Logger logger) {
    }

    /** The agent's error configurator takes the error settings: HTTP error codes, redirect pages, ignore rules. */
    public void handleErrorConfig(ErrorConfiguration errorConfiguration, Logger logger) {
        // Goes through the transaction monitor's AgentContext singleton, not the AgentContext type
        // of the kernel package.
        AgentContext.getInstance().getErrorConfigurator().applyConfiguration(errorConfiguration);
    }

    // The agent applies its configuration through its own services; the config-handler hooks below are the proxy's,
    // which passes the configuration on to the agents it serves.

    public void applyAgentConfig(AgentSettings agentConfig, Logger logger) {
    }

    public void recordConfigChange(long timeStamp, long itemId, String configItem) {
    }

    public void startConfigHandler() {
    }

    public void stopConfigHandler() {
    }

    public void resetConfigHandler() {
    }

    public void flushConfig() {
    }
}
