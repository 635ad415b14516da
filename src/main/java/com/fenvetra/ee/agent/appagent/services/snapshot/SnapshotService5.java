/*
 * Decides, starts and finishes per-transaction snapshots for the agent, and builds a capture
 * pipeline, a reporter, a call-stack filter, threshold settings and an ordered list of snapshot
 * policy handlers, most of them registered as configuration listeners. Request and exit-call hooks
 * ask the handlers in order whether to capture. The first handler that says yes gets a
 * SnapshotContext created on the TransactionContext2, started, and the context registered with the
 * call-stack tracker. finishSnapshot stamps the end time, detaches the context from the tracker
 * and completes the snapshot, while stall reports skip SnapshotContext and send a
 * RequestSegmentData straight to the reporter. The handler list and the tracker are volatile
 * fields that are swapped whole, so hot-path readers never need a lock.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.ControllerClientFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackTracker2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.DetailedCallStackTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.SimpleCallStackTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticsState;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotCallTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PojoDataFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestSegmentBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.WebServiceDataFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfigCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceCallData;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements ConfigListener so configuration REST requests reach handleConfigRequest. All wiring
 * happens in the constructor, which also starts the call-stack tracker, so an instance is live as
 * soon as it is built.
 */
public final class SnapshotService5 implements ConfigListener {

    /**
     * The logger name is computed at class initialization by the same prepareChars/decodeString
     * steps used for encodedStrings. This initializer runs before the array is built, but it does
     * not read the array.
     */
    private static final Logger logger = Logger.getLogger(decodeString(prepareChars("")));

    /**
     * Read once per instance from the bootstrap agent. buildSnapshotInfo uses it as both thread id
     * and thread name when the transaction's thread cannot be found.
     */
    private final String agentId = AgentBootstrap.getAgent().getAgentName();

    /**
     * Submission and queueing target: offerSnapshot, clearSnapshots and resetState go through it,
     * and the reporter's MetricGroup is built over the same instance.
     */
    private final SnapshotManager2 snapshotPipeline;

    /**
     * Serves two roles: it is the second handler in the chain, and it supplies per-BT snapshot ids
     * and handles failure snapshot requests from config requests.
     */
    private final SnapshotService6 dataCollector;

    /**
     * Receives stall segments, registered async snapshots and process snapshots. It also listens
     * for one configuration property and is started and stopped through startReporter and stop.
     */
    private final SnapshotController reporter;

    // Call stack tracker, detailed or simple
    private volatile CallStackTracker2 callStackMode;

    /**
     * Built from the excluded package and the configured max depth. The same instance goes to the
     * thresholds, dataCollector, a SnapshotManager handler and every snapshot start call.
     */
    private final CallStackFilter callStackHandler;

    /**
     * Holds the raw slow, very slow, stall and post-termination threshold settings, and is kept
     * current through a data listener and a five-key property listener.
     */
    private final SnapshotThresholds callStackSampler;

    /**
     * Shared by the pipeline, its SegmentCollector and the stall path's populateSegment call, so
     * all of them work on one AgentContext2.
     */
    private final AgentContext2 dataSender;

    // Active snapshot handlers in priority order
    private final List<SnapshotConfig> handlerRegistry;
    /**
     * Read without locking by every loop over the handlers. It is only ever replaced with a new
     * list and never mutated in place, so an iteration in progress keeps a stable view while
     * addHandler or removeHandler runs.
     */
    private volatile List<SnapshotConfig> handlers;

    /**
     * Chooses between the enabled and disabled intervals given to each snapshot start, and is
     * passed through to the snapshot itself.
     */
    private volatile boolean enabled;

    /**
     * Wiring order matters: dataSender must exist before the pipeline, and the handlers must exist
     * before the tracker starts and the agent is handed this service.
     */
    public SnapshotService5(IConfigurationChannel stateChannel, AgentKernel agentKernel,
                            Map<String, String> config, HotspotSnapshotService hotspotSnapshotService,
                            String excludePackage, Instrumentation instrumentation, Scheduler scheduler,
                            IConfigManager configManager, boolean simpleCallstack, boolean enabled,
                            CommonServices commonServices) {
        // The flag is read once, so every branch in the constructor sees one value even if
        // AgentFlags changes meanwhile.
        boolean pc = AgentFlags.statePc;

        // A missing or unparseable depth falls back to the 0 passed as the default to the parser.
        int callstackMaxDepth = StringUtils.parseInt(config.get(encodedStrings[33]), 0);
        // These threshold strings are passed on unparsed; Map.get yields null for any key that is
        // absent.
        String slowTransactionThreshold = config.get(encodedStrings[26]);
        String verySlowTransactionThreshold = config.get(encodedStrings[30]);
        String stallThreashold = config.get(encodedStrings[29]);
        String postTerminationCaptureTime = config.get(encodedStrings[39]);

        // The Instrumentation handle is given only to the memory snapshotter that feeds the
        // pipeline.
        MemorySnapshotter snap = new MemorySnapshotter(instrumentation);

        // Created first because both the pipeline and its SegmentCollector take this instance.
        this.dataSender = new AgentContext2();

        this.snapshotPipeline = new SnapshotManager2(stateChannel, snap,
                                                                               ControllerClientFactory.getClient(),
                                                                               dataSender, new SegmentCollector(dataSender),
                                                                               TransactionMonitorService4.getTransactionMonitor());

        this.enabled = enabled;
        this.callStackHandler = new CallStackFilter(excludePackage, callstackMaxDepth);
        this.callStackSampler = new SnapshotThresholds(callStackHandler, slowTransactionThreshold, verySlowTransactionThreshold, stallThreashold, postTerminationCaptureTime);
        // Uses the scheduler from AgentConfiguration rather than the scheduler parameter.
        // MetricGroup gets the pipeline and the hotspot snapshot store.
        this.reporter = new SnapshotController(AgentConfiguration.getScheduler(), snapshotPipeline, new MetricGroup(stateChannel, snapshotPipeline, hotspotSnapshotService.getSnapshotStore()));

        // On-demand snapshot policy
        String onDemandSnapshotPolicy = config.get(encodedStrings[37]);
        // Seeded with the current property value, then registered for both property and data
        // changes. Later updates therefore reach the same instance that sits in the handler chain.
        OnDemandSnapshotPolicy onDemandSnapshotHandler = new OnDemandSnapshotPolicy(onDemandSnapshotPolicy);
        configManager.registerConfigPropertyChangeListener(encodedStrings[35], encodedStrings[37], onDemandSnapshotHandler);
        configManager.registerConfigDataChangeListener(encodedStrings[28], onDemandSnapshotHandler);

        // Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
        // a missing key means false.
        boolean inMillis = Boolean.parseBoolean(config.get(encodedStrings[34]));
        TimedSnapshotPolicy timedSettings = new TimedSnapshotPolicy(inMillis);
        configManager.registerConfigPropertyChangeListener(encodedStrings[35], encodedStrings[34], timedSettings);

        // Built on the shared call-stack filter and the AgentConfiguration scheduler, and added to
        // the handler chain below.
        this.dataCollector = new SnapshotService6(callStackHandler, agentKernel, AgentConfiguration.getScheduler());
        // callStackSampler listens to one data key here and to five property keys below, so
        // threshold changes apply without rebuilding the service.
        configManager.registerConfigDataChangeListener(encodedStrings[32], callStackSampler);

        // Callstack sampler configuration
        String[] thresholds = {encodedStrings[29], encodedStrings[30],
                               encodedStrings[26], encodedStrings[39],
                               encodedStrings[27]};
        // One listener covers all five keys; the array order has no effect on which key is
        // handled.
        configManager.registerConfigPropertyChangeListener(encodedStrings[35], thresholds, callStackSampler);

        // Snapshot reporter configuration
        configManager.registerConfigDataChangeListener(encodedStrings[36], this);
        // The reporter listens to a single property; the line above registers this service as a
        // data-change listener.
        configManager.registerConfigPropertyChangeListener(encodedStrings[35], encodedStrings[38], reporter);

        // Handlers are consulted in the order they are added here
        List<SnapshotConfig> activeHandlers = new ArrayList<SnapshotConfig>();  
        // Priority order: evaluateRequest, createSnapshot and lookupSnapshotName stop at the first
        // handler that answers. So the in-flight slow session policy outranks every other, and
        // CorrelationInterceptor is asked last.
        activeHandlers.add(new InflightSlowSessionPolicy());
        activeHandlers.add(dataCollector);
        activeHandlers.add(new com.fenvetra.ee.agent.appagent.services.SnapshotManager(callStackHandler));
        activeHandlers.add(timedSettings);
        activeHandlers.add(onDemandSnapshotHandler);
        activeHandlers.add(new OccurrenceSamplingPolicy(scheduler));
        activeHandlers.add(new ChannelSnapshotPolicy(stateChannel, scheduler));
        activeHandlers.add(new OnDemandSnapshotPolicy2());
        activeHandlers.add(new CorrelationInterceptor());
        // handlers starts as this local list; handlerRegistry below is a separate copy, so later
        // add/remove calls never change a list that is being iterated.
        this.handlers = activeHandlers;

        this.handlerRegistry = new ArrayList<SnapshotConfig>(activeHandlers);
        // The bootstrap agent builds the tracker in simple or detailed mode; switchCallStackMode
        // can later replace it with the other kind.
        this.callStackMode = AgentBootstrap.getAgent().createCallStackCollector(scheduler, reporter, commonServices, simpleCallstack);
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[31] + (simpleCallstack ? encodedStrings[16] : encodedStrings[17])
                    + encodedStrings[25]);
        }
        // Started before the service is passed to the agent's handleSnapshot, so the tracker is
        // running before the agent can call back.
        this.callStackMode.start();
        AgentBootstrap.getAgent().handleSnapshot(this);
        // When statePc was set at entry, the global stateA flag is flipped once per construction.
        if (pc) {
            AgentFlags.stateA = !AgentFlags.stateA;
        }
    }

    /**
     * Exposes the same filter instance the handlers and snapshots use.
     */
    public CallStackFilter getCallStackHandler() {
        return callStackHandler;
    }

    /**
     * BT configurations are applied before failure snapshot requests are passed on. Any Throwable
     * is logged as a warning and never reaches the caller.
     */
    @Override
    public void handleConfigRequest(RestRequest request) {
        try {
            BTConfigurations btConfig = request.getBtConfigurations();
            if (btConfig != null) {
                applyConfigurations(btConfig);
            }
            Map snapshots = request.getSnapshotRequests();
            // A null or empty request map is skipped, so dataCollector sees only requests that
            // have entries.
            if (snapshots != null && snapshots.size() > 0) {
                dataCollector.reportFailureSnapshots(snapshots);
            }
        } catch (Throwable t) {
            logger.warn(encodedStrings[1], t);
        }
    }

    /**
     * Each handler gets the same BTConfigurations in chain order; when statePc is set only the
     * first handler receives it.
     */
    private void applyConfigurations(BTConfigurations config) {
        boolean pc = AgentFlags.statePc;
        // Pass configurations down the handler chain
        for (SnapshotConfig sc : handlers) {
            sc.applyBtConfigurations(config);
            if (pc) break;
        }
    }

    /**
     * True only when the call-stack tracker already holds this context; the handlers are not
     * consulted.
     */
    public boolean shouldSnapshot(TransactionContext2 context) {
        return callStackMode.containsNode(context);
    }

    /**
     * Contexts unknown to the tracker get snapshots switched off. Known ones are passed to addNode
     * again and switched on.
     */
    public void updateSnapshotState(TransactionContext2 context) {
        if (!callStackMode.containsNode(context)) {
            context.setSnapshotEnabled(false);
            return;
        }
        callStackMode.addNode(context);
        context.setSnapshotEnabled(true);
    }

    /**
     * The first handler whose decision says snapshot wins. A decision without a policy is given
     * that handler's policy, and the context is registered with the tracker before return. With no
     * match, SnapshotDecision.NONE is returned and nothing is registered.
     */
    public SnapshotDecision evaluateRequest(TransactionContext2 context) {
        boolean pc = AgentFlags.statePc;
        // Checked only when assertions are enabled with -ea; otherwise an invalid BT still
        // proceeds to getId.
        assert context.getBusinessTransaction().isValid() : encodedStrings[19];
        // Read once so every handler is asked about the same BT id.
        long btId = context.getBusinessTransaction().getId();
        // Run through configured snapshot handlers to determine capture policy
        for (SnapshotConfig sc : handlers) {
            SnapshotDecision snapshotPolicy = sc.resolveSnapshot(context, btId);
            if (snapshotPolicy.isSnapshot()) {
                if (snapshotPolicy.getPolicy() == null) {
                    // Default to the handler's policy
                    snapshotPolicy.setPolicy(sc.getSnapshotPolicy());
                }
                // Registration happens only on a positive decision, so a NONE result leaves the
                // tracker unchanged.
                callStackMode.addNode(context);           
                return snapshotPolicy;
            }
            if (pc) break;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[20]);
        }
        return SnapshotDecision.NONE;
    }

    /**
     * Only re-registers the context with the tracker through addNode; no snapshot state is
     * changed.
     */
    public void releaseSnapshot(TransactionContext2 context) {
        callStackMode.addNode(context);
    }

    /**
     * Steps in order: tracker membership gate, then resuming a snapshot already in progress, then
     * marking a diagnostic session, then a new snapshot from the handler chain. The labeled block
     * lets each branch skip the later ones (when statePc is false). For example, a correlated
     * context with a snapshot in progress takes the CONTINUING branch and never reaches
     * createSnapshot.
     */
    public void processRequest(TransactionContext2 context, RootNodeKey key) {
        boolean pc = AgentFlags.statePc;
        if (!callStackMode.containsNode(context)) {
            context.setSnapshotEnabled(false);
            return;
        }
        boolean success = false;

        // Only a successful start sets success, so the diagnostic branch ends with the snapshot
        // flag false even though the context is marked as a diagnostic session.
        decide: {
            if (context.isSnapshotInProgress()) {
                success = processContinuingSnapshot(context, key);
                if (!pc) break decide;
            }
            // Diagnostic session for this business transaction
            if (DiagnosticsState.active && AHotspotInterceptor.isDiagSessionActiveForBT(context.getBusinessTransaction().getId())) {
                context.setDiagnosticSession(true);
                String snapshotName = lookupSnapshotName(context.getBusinessTransaction().getId());
                context.setDiagnosticSessionName(snapshotName);
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[0] + context.toString());
                }
                context.setCollectCpu(AHotspotInterceptor.isGlobalCollectCPU());
                if (!pc) break decide;
            }
            // Create a new transaction snapshot
            SnapshotContext newSnapshot = createSnapshot(context);
            if (newSnapshot != null) {
                // The interval depends on the enabled flag at the moment of the call; the limit,
                // tracker and filter are the service-wide instances.
                success = newSnapshot.start(context, key,
                        enabled ? AgentConfiguration.getEnabledInterval() : AgentConfiguration.getDisabledInterval(),
                        AgentConfiguration.getSnapshotLimit(), callStackMode, callStackHandler, enabled);
                if (success) {
                    context.setSnapshot(newSnapshot);
                }
            }
        }
        // Only a started snapshot adds the context to the tracker.
        if (success) {
            callStackMode.addNode(context);
        }
        // Set on every path past the gate, so a failed start clears any earlier enabled state.
        context.setSnapshotEnabled(success);
    }

    /**
     * Mirrors processRequest without the continuing branch, and starts through startForExitCall
     * with the current node and carrier from the TransactionRecord. On the diagnostic path (when
     * statePc is false) the method returns before the snapshot flag is touched, so the flag keeps
     * its earlier value.
     */
    public void processExitCall(TransactionContext2 context, TransactionRecord txRecord, RootNodeKey key) {
        if (!callStackMode.containsNode(context)) {
            context.setSnapshotEnabled(false);
            return;
        }
        if (DiagnosticsState.active && AHotspotInterceptor.isDiagSessionActiveForBT(context.getBusinessTransaction().getId())) {
            context.setDiagnosticSession(true);
            String snapshotName = lookupSnapshotName(context.getBusinessTransaction().getId());
            context.setDiagnosticSessionName(snapshotName);
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[0] + context.toString());
            }
            context.setCollectCpu(AHotspotInterceptor.isGlobalCollectCPU());
            if (!AgentFlags.statePc) return;
        }

        // Same handler-chain lookup as for requests; null means no policy wants this exit call.
        SnapshotContext newSnapshot = createSnapshot(context);
        boolean success = false;
        if (newSnapshot != null) {
            success = newSnapshot.startForExitCall(context, key,
                    enabled ? AgentConfiguration.getEnabledInterval() : AgentConfiguration.getDisabledInterval(),
                    AgentConfiguration.getSnapshotLimit(), callStackMode, callStackHandler,
                    txRecord.getCurrentNode(), txRecord.getCarrier(), enabled);
            if (success) {
                context.setSnapshot(newSnapshot);
                // The context joins the tracker only after a successful start, as in
                // processRequest.
                callStackMode.addNode(context);
            }
        }
        // False both when no handler matched and when the start failed.
        context.setSnapshotEnabled(success);
    }

    /**
     * A correlated context takes precedence over an in-flight slow session. When neither applies,
     * no snapshot is created and false is returned without a start.
     */
    private boolean processContinuingSnapshot(TransactionContext2 context, RootNodeKey key) {
        SnapshotContext newSnapshot = null;
        boolean success = false;

        if (context.isCorrelated()) {
            // Continuing snapshots carry no session info; the in-flight branch passes the
            // context's own session info.
            newSnapshot = context.createSnapshot(EnumUtil.nameOf(SnapshotPolicy.CONTINUING, SnapshotPolicy.CONTINUING), null, this);
        } else if (context.isInflightSlowSession()) {
            newSnapshot = context.createSnapshot(EnumUtil.nameOf(SnapshotPolicy.INFLIGHT_SLOW_SESSION, SnapshotPolicy.INFLIGHT_SLOW_SESSION), context.getInflightSessionInfo(), this);
        }
        if (newSnapshot != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[6] + (context.isInflightSlowSession() ? encodedStrings[5] : "")
                             + encodedStrings[4] + context + "");
            }
            // Started with the same interval, limit, tracker and filter as a fresh snapshot; only
            // the policy name differs.
            success = newSnapshot.start(context, key,
                    enabled ? AgentConfiguration.getEnabledInterval() : AgentConfiguration.getDisabledInterval(),
                    AgentConfiguration.getSnapshotLimit(), callStackMode, callStackHandler, enabled);
            if (success) {
                context.setSnapshot(newSnapshot);
            }
        }
        return success;
    }

    /**
     * Traverse handlers in priority order to find a matching policy for snapshot creation.
     */
    private SnapshotContext createSnapshot(TransactionContext2 context) {
        // The policy string starts as the handler's policy and is overridden by the decision's
        // policy when one is present. Session name and capture settings are copied from the
        // decision. Unlike evaluateRequest, this method does not call addNode; callers do that
        // after a successful start.
        boolean pc = AgentFlags.statePc;
        long btId = context.getBusinessTransaction().getId();
        for (SnapshotConfig sc : handlers) {
            SnapshotDecision decision = sc.resolveSnapshot(context, btId);
            if (decision.isSnapshot()) {
                String policy = EnumUtil.toStringOf(sc.getSnapshotPolicy(), sc.getSnapshotPolicy());
                if (decision.getPolicy() != null) {
                    policy = EnumUtil.toStringOf(decision.getPolicy(), decision.getPolicy());
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[24] + context + encodedStrings[23] + sc.getSnapshotPolicy()
                                 + "");
                }
                // The snapshot is created on the context with this service as its owner, so the
                // snapshot can call back into it.
                SnapshotContext snapshot = context.createSnapshot(policy, decision.getSessionInfo(), this);
                snapshot.setSessionName(decision.getSessionName());
                snapshot.setCaptureSettings(decision.getCaptureSettings());
                return snapshot;
            }
            if (pc) break;
        }
        // Null tells both callers to leave success false.
        return null;
    }

    /**
     * Runs only when no snapshot exists and the error counter grants a permit at the given time.
     * The snapshot is not started through start and not added to the tracker; it only gets a start
     * timestamp and the enabled flag.
     */
    public void startErrorSnapshot(TransactionContext2 context, long timeInMillis) {
        if (context.getSnapshot() == null && RequestCounter.getError().tryAcquire(timeInMillis)) {
            SnapshotContext snapshot = context.createSnapshot(EnumUtil.nameOf(SnapshotPolicy.ERROR_SAMPLING, SnapshotPolicy.ERROR_SAMPLING), null, this);
            context.setSnapshot(snapshot);
            snapshot.setStartTimestamp(context.getCacheMap().getTimestamp());           
            context.setSnapshotEnabled(true);
        }
    }

    /**
     * Does nothing unless the tracker is active (see setDeepDiveEnabled) and no snapshot exists
     * yet. A diagnostic session reuses its session name; otherwise the snapshot is a named session
     * whose id comes from dataCollector for this BT.
     */
    public void startHotspotSnapshot(TransactionContext2 context, HotspotCallTracker hotspotService) {
        if (callStackMode.isActive()) {
            if (context.getSnapshot() == null) {
                long btId = context.getBusinessTransaction().getId();
                SnapshotContext snapshot = context.createSnapshot(EnumUtil.nameOf(SnapshotPolicy.HOTSPOT, SnapshotPolicy.HOTSPOT), null, this);
                context.setSnapshot(snapshot);

                if (context.isDiagnosticSession()) {
                    snapshot.setSessionName(context.getDiagnosticSessionName());
                    if (logger.isDebugEnabled()) {
                        logger.debug(encodedStrings[10] + context.getDiagnosticSessionName() + encodedStrings[9]);
                        if (AgentFlags.statePc) {
                            snapshot.setNamedSession(true);
                            snapshot.setSessionName(dataCollector.getSnapshotId(btId));
                        }
                    }
                } else {
                    // Take the session name from the handlers
                    snapshot.setNamedSession(true);
                    // The id comes from dataCollector directly rather than from
                    // lookupSnapshotName, so the on-demand policy is not consulted here.
                    snapshot.setSessionName(dataCollector.getSnapshotId(btId));
                }
                // The start time comes from the context's cache map, not from the wall clock at
                // this call.
                snapshot.setStartTimestamp(context.getCacheMap().getTimestamp());

                // Both the exit-call tracker and the exit-call offset are seeded from the context,
                // before the hotspot tracker is attached.
                snapshot.setExitCallTracker(context);
                snapshot.setExitCallOffset(context);

                snapshot.setHotspotTracker(hotspotService);
                context.setSnapshotEnabled(true);
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[8] + snapshot.getSnapshotData().getId() + encodedStrings[7]);
                }
            }
        }
    }

    /**
     * No-op when there is no snapshot or it is already completed, so repeated calls are harmless.
     * Chain info and the end timestamp are set inside try. The finally block still detaches the
     * context, attaches the transaction and completes the snapshot if that setup throws, so a
     * snapshot is never left incomplete.
     */
    public void finishSnapshot(TransactionContext2 context) {
        SnapshotContext snapshot = context.getSnapshot();
        if (snapshot != null && !snapshot.isCompleted()) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[2] + context + "");
            }
            try {
                if (context.isChained()) {
                    snapshot.setChained(true);
                    snapshot.setChainInfo(context.getChainInfo());
                }

                snapshot.setEndTimestamp(context.getCacheMap().getTimestamp());
            } catch (Throwable t) {
                logger.error(encodedStrings[3], t);
            } finally {
                // Only a captured snapshot that is on the call stack is removed from the tracker;
                // others were never registered.
                if (snapshot.isCaptured() && snapshot.isOnCallStack()) {
                    callStackMode.removeNode(context);    
                }
                // Runs whether or not the context was removed, just before complete marks the
                // snapshot finished.
                AgentBootstrap.getAgent().attachTransaction(callStackMode, context);
                snapshot.complete();
            }
        }
    }

    /**
     * Builds a stall segment straight from the context and sends it to the reporter without any
     * SnapshotContext. Thread id, name and optional stack dump come from the given thread, not the
     * context's thread as in buildSnapshotInfo.
     */
    public void reportStallSnapshot(TransactionContext2 context, TransactionRecord txRecord,
            IConfigurationChannel stateChannel, Thread thread, String logMessage, int delayedDeepDiveOffset, boolean deepDive, long beginTime,
            int timeTakenInMilliSecs) {
        boolean pc = AgentFlags.statePc;        
        BusinessTransaction2 tInfo = context.getBusinessTransaction();

        RequestSegmentData tRequest = new RequestSegmentData();
        // The skew handler converts beginTime to server time, while the local start time comes
        // from the context's cache map.
        tRequest.setServerStartTime(stateChannel.getSkewHandler().toServerTime(beginTime));
        tRequest.setTimeTakenInMilliSecs(timeTakenInMilliSecs);
        tRequest.setUserExperience(EnumUtil.toStringOf(RequestUserExperience.STALL, RequestUserExperience.STALL));
        tRequest.setLocalStartTime(context.getCacheMap().getStartTime());
        tRequest.setRequestGUID(context.getRequestGuid());
        tRequest.setDelayedDeepDiveOffSet(delayedDeepDiveOffset);
        tRequest.setBusinessTransactionId(tInfo.getId());

        if (deepDive) {
            // The stack dump is taken only for a deep dive; otherwise the field is left unset.
            tRequest.setStallDump(ThreadUtils.getStackDump(thread));
        }
        tRequest.setThreadID(Long.toString(ThreadUtils.getThreadId(thread)));
        tRequest.setThreadName(ThreadUtils.getThreadName(thread));

        tRequest.setSummary(logMessage);
        // Set to the shared empty value first, then replaced after populateSegment with the
        // context's exit calls.
        tRequest.setSnapshotExitCalls(SnapshotExitCall.EMPTY);

        tRequest.setApplicationComponentId(stateChannel.getComponentID());
        tRequest.setApplicationComponentNodeId(stateChannel.getNodeID());

        List pcis = context.getCallChain();
        // An empty call chain marks this segment as first in chain; a non-empty chain is formatted
        // into the segment.
        if (pcis.isEmpty()) {
            tRequest.setFirstInChain(true);
            if (pc) {
                tRequest.setCallChain(ExitCallFormatter.format(pcis));
            }
        } else {
            tRequest.setCallChain(ExitCallFormatter.format(pcis));
        }
        RequestSegmentBuilder reqInfo = buildSnapshotInfo(context, tInfo, txRecord);
        // The builder is forced to STALL even when the context has no stall info, so it matches
        // tRequest.
        reqInfo.setUserExperience(RequestUserExperience.STALL);

        // tRequest and reqInfo go to dataSender here, before the exit calls and business data
        // below are set on tRequest.
        dataSender.populateSegment(tRequest, reqInfo);
        // An empty exit-call collection is replaced by SnapshotExitCall.EMPTY rather than left
        // empty or null.
        tRequest.setSnapshotExitCalls((SnapshotExitCall[]) CollectionUtils.defaultIfEmpty(context.getExitCalls(), SnapshotExitCall.EMPTY));

        Map dcis = context.getProperties();
        // With no properties the shared empty array is used instead of converting an empty map.
        if (dcis.size() == 0) {
            tRequest.setBusinessData(NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY);
            if (pc) {
                tRequest.setBusinessData(NameValuePair.convertMap(dcis));
            }
        } else {
            tRequest.setBusinessData(NameValuePair.convertMap(dcis));
        }
        reporter.recordSegment(tRequest);
        if (AgentFlags.stateA) {
            AgentFlags.statePc = !pc;
        }
    }

    /**
     * Collects the BT, GUID, entry point, formatters, segments, start time, thread, correlation
     * and custom data into one builder. The user experience is set to STALL only when the context
     * has stall info.
     */
    private RequestSegmentBuilder buildSnapshotInfo(TransactionContext2 context, 
                                                    BusinessTransaction2 tInfo, 
                                                    TransactionRecord txRecord) {

        RequestSegmentBuilder reqInfo = new RequestSegmentBuilder(tInfo, context.getRequestGuid(), context.getEntryPoint());
        populateTransactionData(context, txRecord, tInfo, reqInfo);
        reqInfo.setSegmentInfo(context.getSegments());
        reqInfo.setStartTime(context.getCacheMap().getStartTime());

        // The agent may not know the transaction's thread; then agentId stands in for both id and
        // name.
        Thread txnThread = AgentBootstrap.getAgent().getThread(context);

        // Fall back to the agent id when the transaction thread is unknown
        String threadID = agentId;
        String threadName = agentId;
        if (txnThread != null) {
            threadID = Long.toString(ThreadUtils.getThreadId(txnThread));
            threadName = ThreadUtils.getThreadName(txnThread);
        }
        reqInfo.setThreadId(threadID);
        reqInfo.setThreadName(threadName);
        reqInfo.setCorrelationInfo(context.getCorrelationHeader());
        reqInfo.setContinuing(context.isCorrelated());
        reqInfo.setCustomData(context.getIntrospectionData());
        // A context without stall info leaves the builder's default user experience untouched.
        if (context.getStallInfo() != null) {
            reqInfo.setUserExperience(RequestUserExperience.STALL);
        }

        return reqInfo;
    }

    /**
     * The POJO formatter always goes first: a real one when a TransactionRecord exists,
     * PojoDataFormatter.EMPTY otherwise. A web-service formatter follows when the entry point is
     * WebServiceCallData. Formatters are set only when the data-gatherer cache exists; business
     * data is set either way. Any Throwable is logged as a warning, leaving the builder partly
     * filled.
     */
    private void populateTransactionData(TransactionContext2 context, TransactionRecord access, BusinessTransaction2 funInfo, RequestSegmentBuilder builder) {
        List formatters = new ArrayList<>();
        try {            
            DataGathererConfigCache dgConfigCache = TransactionMonitorService4.getConfigService().getDataGathererConfigCache();
            if (dgConfigCache != null) {
                // The HTTP gatherer config is looked up by BT id and handed to the POJO formatter
                // with the request data and carrier.
                HTTPRequestDataGathererConfig config = dgConfigCache.getHttpConfig(funInfo.getId());
                PojoDataFormatter pojoFormatter = PojoDataFormatter.EMPTY;
                if (access != null) {
                    HttpRequestData reqData = access.getRequest();
                    pojoFormatter = new PojoDataFormatter(TransactionMonitorService4.getInstance(), context, config, reqData, access.getCarrier());
                }
                formatters.add(pojoFormatter);
                if (context != null) {
                    TransactionContext3 cd = context.getEntryPoint();
                    if (cd != null && cd instanceof WebServiceCallData) {
                        formatters.add(new WebServiceDataFormatter((WebServiceCallData) cd));
                    }
                }
                builder.setFormatters(formatters);
            }
            builder.setBusinessData(context.getProperties());
        } catch (Throwable t) {
            logger.warn(encodedStrings[21], t);
        }
    }

    /**
     * Does nothing after a config request completes; handleConfigRequest has already done all the
     * work.
     */
    public void onConfigRequestComplete(RestRequest rrd) {
    }

    /**
     * The flag is passed unchanged to the tracker as its paused state.
     */
    public void setCollectionEnabled(boolean flag) {
        callStackMode.setPaused(flag);
    }

    /**
     * Stops the reporter before resetting the tracker, and does not restart either one.
     */
    public void stop() {
        reporter.stop();
        callStackMode.reset();
    }

    /**
     * Starts the reporter, which stop halts.
     */
    public void startReporter() {
        reporter.start();
    }

    /**
     * Emits one debug event for the current transaction, and only when snapshot listeners exist.
     * With a snapshot the event carries its policy name and details; without one, those fields are
     * null. Any Throwable is logged, not thrown.
     */
    public void sendDebugSnapshotEvent() {

        if (AgentDebugEventSender.hasSnapshotListeners) {
            try {                
                TransactionContext2 context = TransactionMonitorService4.getInstance().getCurrentTransaction();
                if (context != null) {
                    SnapshotContext snapshot = context.getSnapshot();
                    if (snapshot != null) {
                        AgentDebugEventSender.getInstance().onEvent(new AgentDebugSnapshotEvent(
                                encodedStrings[14],
                                callStackMode.toString(),
                                (context.isSnapshotInProgress()) ? encodedStrings[12] : encodedStrings[11],
                                context.getRequestGuid(),
                                snapshot.getPolicyName(),
                                context.getBusinessTransaction().getName(),
                                snapshot.getDetails()));
                        // When statePc is false this return stops the second, snapshot-less event
                        // from being sent as well.
                        if (!AgentFlags.statePc) return;
                    }

                    AgentDebugEventSender.getInstance().onEvent(new AgentDebugSnapshotEvent(
                            encodedStrings[13],
                            callStackMode.toString(),
                            (context.isSnapshotInProgress()) ? encodedStrings[12] : encodedStrings[11],
                            context.getRequestGuid(),
                            null,
                            context.getBusinessTransaction().getName(),
                            null));
                }
            } catch (Throwable t) {
                logger.error(t.toString(), t);
            }
        }
    }

    /**
     * Async snapshots go to the reporter, not to the pipeline as in offerSnapshot.
     */
    public void submitSnapshot(SnapshotContext asyncSnapshot) {
        reporter.register(asyncSnapshot);
    }

    /**
     * Process snapshots go straight to the reporter without passing through the handler chain.
     */
    public void submitProcessSnapshot(ProcessSnapshotData processSnapshot) {
        reporter.recordProcessSnapshot(processSnapshot);
    }

    /**
     * Depth is applied to the current tracker only; a tracker made later by switchCallStackMode
     * takes whatever copy carries over.
     */
    public void setCallStackDepth(int depth) {
        callStackMode.setDepth(depth);
    }
       
    /**
     * Sets the tracker's active flag, which startHotspotSnapshot checks before creating a
     * snapshot.
     */
    public void setDeepDiveEnabled(boolean flag) {
        callStackMode.setActive(flag);
    }

    /**
     * Switches only when the current tracker is of the opposite kind. For example, simple=true
     * with a DetailedCallStackTracker copies, starts and publishes a new tracker, while
     * simple=true with a SimpleCallStackTracker does nothing. Any other tracker class is never
     * switched, and the old tracker is not reset here.
     */
    public void switchCallStackMode(boolean simple) {
        if ((simple && callStackMode instanceof DetailedCallStackTracker)
            || (!simple && callStackMode instanceof SimpleCallStackTracker)) {
            // Replace the tracker with its counterpart of the other mode
            callStackMode = callStackMode.copy();
            callStackMode.start();
            logger.info(encodedStrings[18] + (simple ? encodedStrings[16]
                        : encodedStrings[17]) + encodedStrings[15]);
        }
    }

    /**
     * Enable/disable snapshot collection
     */
    public void setSnapshotsEnabled(boolean enable) {
        // Logs only on an actual change; repeating the same value is silent.
        if (enable != this.enabled) {
            this.enabled = enable;
            logger.info(encodedStrings[22]
                    + enable);
        }
    }

    // Allows dynamic registration of new snapshot handlers
    public void addHandler(SnapshotConfig config) {
        // The registry lock serializes writers, and handlers is rebuilt from the registry after
        // each change. A newly added handler is consulted last.
        synchronized (handlerRegistry) {
            handlerRegistry.add(config);
            handlers = new ArrayList<SnapshotConfig>(handlerRegistry);
        }
    }

    public void removeHandler(SnapshotConfig config) {
        synchronized (handlerRegistry) {
            // ArrayList.remove(Object) drops the first equal entry and does nothing when none is
            // found; handlers is rebuilt either way.
            handlerRegistry.remove(config);
            handlers = new ArrayList<SnapshotConfig>(handlerRegistry);
        }
    }

    /**
     * True when either source in lookupSnapshotName yields a name for this BT.
     */
    public boolean hasSnapshot(long btId) {
        return lookupSnapshotName(btId) != null;
    }

    /**
     * Walks the handlers in order and takes the first non-null name: a snapshot id from
     * SnapshotService6 or a diagnostic session name from OnDemandSnapshotPolicy. Other handler
     * types leave the name null. Returns null when nothing matches. With statePc set, only the
     * first handler is examined.
     */
    public String lookupSnapshotName(long btId) {
        boolean pc = AgentFlags.statePc;
        String name = null;
        for (SnapshotConfig handler : handlers) {
            check: {
                if (handler instanceof SnapshotService6) {
                    name = ((SnapshotService6) handler).getSnapshotId(btId);
                    if (!pc) break check;
                }
                if (handler instanceof OnDemandSnapshotPolicy) {
                    name = ((OnDemandSnapshotPolicy) handler).getDiagnosticSessionName(btId);
                }
            }
            // With pc false, the loop stops once a name is found; for example, a null id from
            // dataCollector lets the loop go on to the on-demand policy.
            if (name != null && !pc || pc) break;
        }
        return name;
    }

    /**
     * Asks the reporter to run its checks now instead of waiting for its schedule.
     */
    public void flushReports() {
        reporter.runChecks();
    }  

    /**
     * The pipeline's boolean result is returned unchanged, so callers learn whether it took the
     * snapshot.
     */
    public boolean offerSnapshot(SnapshotContext context) {
        return snapshotPipeline.submitTransaction(context);
    }

    /**
     * The context itself serves as the TransactionSnapshotContext while a snapshot is in progress;
     * otherwise null is returned.
     */
    public TransactionSnapshotContext getSnapshotContext(TransactionContext2 context) {
        return context.isSnapshotInProgress() ? context : null;
    }

    /**
     * Without a snapshot the duration is dropped; with one it is added to the snapshot's elapsed
     * time.
     */
    public void updateDuration(TransactionContext2 context, long duration) {
        SnapshotContext snapshot = context.getSnapshot();
        if (snapshot != null) {
            snapshot.addElapsedTime(duration);
        }
    }

    public boolean isSnapshotInProgress(TransactionContext2 context) {
        return context.isSnapshotInProgress();
    }

    /**
     * The count comes from the reporter, not from the pipeline's queues.
     */
    public int getPendingCount() {
        return reporter.getPendingCount();
    }

    /**
     * Clears only the pipeline queues; the tracker and reporter keep their state.
     */
    public void clearSnapshots() {
        snapshotPipeline.clearQueues();
    }

    /**
     * Resets the pipeline counters and the tracker but leaves the reporter running, unlike stop.
     */
    public void resetState() {
        snapshotPipeline.resetCounters();
        callStackMode.reset();
    }
    

    /**
     * Turns the text into a char array. Only a one-character input is changed, by XOR with 0x18;
     * longer inputs pass through unchanged to decodeString.
     */
    private static char[] prepareChars(String encoding){
        char[] key = encoding.toCharArray();
        if(key.length == 1)
            key[0] = (char)(key[0] ^ 0x18);
        return key;
    }

    /**
     * XORs each character in place with a mask picked by its index modulo 5, so the array passed
     * in is changed. The result is interned, so equal decoded texts share one String instance.
     */
    private static String decodeString(char[] key){
        char[] character_array = key;
        int char_array_size = character_array.length;
        for(int current_index = 0; current_index < char_array_size; current_index++) {
            int mask;
            // The default branch covers remainder 4, so every index gets a mask.
            switch(current_index%5) {
                default: mask = 0x18; break;
                case 0: mask = 0x29; break;
                case 1: mask = 0x25; break;
                case 2: mask = 0x2f; break;
                case 3: mask = 0x50; break;
            }
            character_array[current_index] ^= mask;
        }
        String decoded = new String(character_array).intern();
        return decoded;
    }


    /**
     * Built at class initialization by the same two steps. The constructor reads configuration
     * keys by index and log messages read text from it; instance code runs only after this
     * initializer has finished.
     */
    private static final String[] encodedStrings = {decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars("")),
                                                             decodeString(prepareChars(""))};
}
