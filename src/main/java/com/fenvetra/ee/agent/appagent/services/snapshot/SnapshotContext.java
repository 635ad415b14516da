/*
 * Tracks one request's snapshot from start to report. start or startForExitCall attaches a call
 * stack sampler to the request's thread, the exit call methods gather calls while the request
 * runs, and complete ends the sampling once and hands the snapshot to the callback service. The
 * state flags are volatile because the request thread and reporting threads such as MetricGroup's
 * read them; the exit call list, the counters and the sampler are guarded by the instance lock.
 * Exit calls come from three places that are merged only when read: the snapshot's own list, the
 * tracker past its offset, and the aggregator.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSample;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackTracker2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotCallTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.spi.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The snapshot being taken of one request: the policy that asked for it, the request data, exit calls and call
 * graph it gathers, and its state. While suspended it records no exit calls; once completed or discarded it is not
 * reported again.
 */
public class SnapshotContext implements SnapshotInfo {

    /**
     * Shared by all instances, so ids are distinct and increasing within the process, and the
     * first one is 1.
     */
    private static final java.util.concurrent.atomic.AtomicLong ids = new java.util.concurrent.atomic.AtomicLong();

    private final long id = ids.incrementAndGet();
    private final TransactionContext2 transactionContext;
    private final String policyName;
    private final String sessionInfo;
    /**
     * Volatile because the setters may run on a different thread from getTimeTakenInMillis;
     * startTime begins as the request's start time.
     */
    private volatile long startTime;
    private volatile long endTime;
    /**
     * Guarded by its own monitor, not the instance lock; insertion order is kept, and putting an
     * existing name replaces its value in place.
     */
    private final Map<String, String> transactionProperties = new LinkedHashMap<String, String>();
    /**
     * Guarded by the instance lock and only appended to; no size limit is applied here.
     */
    private final List<SnapshotExitCall> exitCalls = new ArrayList<SnapshotExitCall>();
    private int exitCallCount;
    private int startedExitCalls;
    private int skippedExitCalls;
    /**
     * Counts calls refused while suspended; any nonzero value marks the exit call data as
     * truncated.
     */
    private int droppedExitCalls;
    private final ExitCallAggregator exitCallAggregator = new ExitCallAggregator();
    /**
     * Zero means no elapsed time was added, which makes getTimeTakenInMillis fall back to the
     * timestamps.
     */
    private long timeTakenInMillis;
    private CallGraph callGraph;
    private int sampleCount;
    private boolean callGraphTruncated;
    private HotspotCallTracker hotspotTracker;
    private boolean namedSession;
    private Object captureSettings;
    private boolean chained;
    private String chainInfo;
    // The exit calls the transaction records beyond the offset belong to the snapshot too
    private TransactionSnapshotContext exitCallTracker;
    private int exitCallOffset;
    // The sampling of the request's call stack while the snapshot is taken
    private com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler2 sampler;
    private long samplingKey;
    private RootNodeKey root;
    /**
     * One checker serves every snapshot; it has no fields.
     */
    private static final CallGraphChecker callGraphChecker = new CallGraphChecker();
    private String snapshotExitSequence;
    private final List<NameValuePair> logMessages = new ArrayList<NameValuePair>();
    private long endToEndLatency;
    private int endToEndUserExperience;
    private boolean delayedDeepDive;
    private int delayedDeepDiveOffset;
    private String diagnosticSessionGUID;
    private boolean captured;
    private boolean onCallStack;
    /**
     * The state flags are volatile so that threads such as MetricGroup's run see changes without
     * taking the lock.
     */
    private volatile boolean suspended;
    private volatile boolean completed;
    private boolean callGraphFinished;
    private volatile boolean discarded;
    /**
     * May be null, in which case complete submits nothing.
     */
    private final SnapshotService5 callback;
    private String agentId;
    private final com.fenvetra.ee.agent.util.IdCollection serviceEndPointIds = new com.fenvetra.ee.agent.util.IdCollection();

    public SnapshotContext(TransactionContext2 transactionContext, String policyName, String sessionInfo) {
        this(transactionContext, policyName, sessionInfo, null, null, null, null);
    }

    /**
     * @param callback the snapshot service the snapshot is handed to once complete, or null
     * @param eumToken the end user monitoring token of the request, or null
     * @param runtimeId the name of the node that took the snapshot, or null while it is not registered
     */
    public SnapshotContext(TransactionContext2 transactionContext, String policyName, String sessionInfo,
                           SnapshotService5 callback, SnapshotConfig captureSettings, String eumToken,
                           String runtimeId) {
        this.transactionContext = transactionContext;
        this.policyName = policyName;
        this.sessionInfo = sessionInfo;
        // The transaction context must not be null, since its start time is read here.
        this.startTime = transactionContext.getStartTime();
        this.callback = callback;
        this.captureSettings = captureSettings;
    }

    /**
     * Starts sampling the call stack of the request's thread for the snapshot.
     *
     * @param intervalMillis the sampling interval
     * @param sampleLimit the most samples kept
     * @param recordAll whether every sample is kept, even one like the one before
     * @return false when the snapshot is over already
     */
    public synchronized boolean start(TransactionContext2 context, RootNodeKey root, int intervalMillis, int sampleLimit,
                                      CallStackTracker2 tracker, CallStackFilter filter, boolean recordAll) {
        // Refuses a finished snapshot and a second start, so the sampler is built at most once;
        // this method shares the instance lock with finishCallGraph, so setup and finishing never
        // interleave.
        if (completed || discarded || sampler != null) {
            return false;
        }
        EventBus bus = AgentConfiguration.getEventBus();
        Thread thread = context.getThread();
        // The first sample comes from the request's thread, or from the calling thread when the
        // context has none, so the graph has a sample before the first interval passes.
        CallStackSample first = new CallStackSample(com.fenvetra.ee.util.AgentIdentity.now(),
                (thread != null ? thread : Thread.currentThread()).getStackTrace());
        CallStackSampler collector = new CallStackSampler(context, root, first, this, sampleLimit,
                Snapshot.CpuTimeCapture.NONE, bus, filter);
        // The collector is started before the wrapper that sampleCallStack, recordLoop and
        // finishCallGraph use is stored in the field.
        collector.start(intervalMillis, null);
        sampler = new com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler2(context, bus, filter,
                tracker, collector, intervalMillis, recordAll, Snapshot.CpuTimeCapture.NONE, true, false, 0L);
        // The root is stored only on success; a snapshot that was never started keeps a null root,
        // so CallGraphChecker.check rejects any graph it gets.
        this.root = root;
        sampler.appendTo(this);
        // Both flags are set only once the sampler is in place.
        captured = true;
        onCallStack = true;
        return true;
    }

    /**
     * Starts the snapshot at an exit call the request is in: the exit calls made so far in it belong to the snapshot.
     */
    public boolean startForExitCall(TransactionContext2 context, RootNodeKey root, int intervalMillis, int sampleLimit,
                                    CallStackTracker2 tracker, CallStackFilter filter, TransactionNode exitNode,
                                    Object carrier, boolean recordAll) {
        boolean started = start(context, root, intervalMillis, sampleLimit, tracker, filter, recordAll);
        // The node's calls pass through addExitCall, so a suspended snapshot drops them and counts
        // them as dropped; nothing is added when start refused.
        if (started && exitNode != null) {
            addExitCalls(exitNode.getExitCalls());
        }
        return started;
    }

    // A sample of the call stack, taken at the end of a call that started at the given time
    public boolean sampleCallStack(long startTime) {
        // The field is read once so that the null check and the call use the same sampler; before
        // start it is null and the result is false.
        com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler2 current = sampler;
        return current != null && current.sampleCallStack(startTime);
    }

    // A loop the request ran through, counted on the call stack sample it is in
    public void recordLoop(String className, String methodName) {
        com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler2 current = sampler;
        // Loops seen before start are ignored.
        if (current != null) {
            current.addProperty(className, methodName);
        }
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getSessionInfo() {
        return sessionInfo;
    }

    // The data the snapshot sends: the snapshot itself
    public SnapshotContext getSnapshotData() {
        return this;
    }

    public String getLabel() {
        return getName();
    }

    // The id of a service endpoint the request went through
    public void addValue(long serviceEndPointId) {
        serviceEndPointIds.add(serviceEndPointId);
    }

    public com.fenvetra.ee.agent.util.IdCollection getServiceEndPointIds() {
        return serviceEndPointIds;
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionAgentContext getTransactionAgentContext() {
        // A new context object on each call, built from this request and its endpoint ids.
        return new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionAgentContext(
                transactionContext, serviceEndPointIds);
    }

    public long getId() {
        return id;
    }

    public TransactionContext2 getTransactionContext() {
        return transactionContext;
    }

    public BusinessTransaction2 getBusinessTransaction() {
        return transactionContext.getBusinessTransaction();
    }

    public long getBusinessTransactionId() {
        return transactionContext.getBusinessTransactionId();
    }

    public String getRequestGUID() {
        return transactionContext.getRequestGuid();
    }

    public String getGuid() {
        return getRequestGUID();
    }

    public List<CallerChainEntry> getCallerChain() {
        return transactionContext.getCallerChain();
    }

    public String getName() {
        return transactionContext.getTransactionName();
    }

    // Snapshots are cached by their business transaction
    public long getGroupKey() {
        return getBusinessTransactionId();
    }

    public String getSummary() {
        // Example: policy TIME_SAMPLING, name checkout and guid g1 give TIME_SAMPLING checkout g1;
        // a null part prints as null.
        return policyName + " " + getName() + " " + getRequestGUID();
    }

    public String getPolicyName() {
        return policyName;
    }

    public String getDeepDivePolicy() {
        return policyName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTimestamp(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTimestamp(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTimeMillis() {
        return startTime;
    }

    public synchronized void addElapsedTime(long millis) {
        // Synchronized so that concurrent additions are not lost; nothing rejects zero or negative
        // values.
        timeTakenInMillis += millis;
    }

    // The time added up while the request ran, else the time from its start to its end
    public synchronized int getTimeTakenInMillis() {
        // Example: with nothing added, start 1000 and end 1450 give 450; with no end time set the
        // result is 0. The int cast wraps totals beyond Integer.MAX_VALUE milliseconds.
        if (timeTakenInMillis == 0L && endTime > startTime) {
            return (int) (endTime - startTime);
        }
        return (int) timeTakenInMillis;
    }

    public void addData(String name, String value) {
        // Locks the map rather than the instance, so property writes do not wait on exit call
        // recording.
        synchronized (transactionProperties) {
            transactionProperties.put(name, value);
        }
    }

    public void putData(String name, String value) {
        addData(name, value);
    }

    // What the debug events show of the snapshot
    public Object getDetails() {
        return getTransactionProperties();
    }

    public Object getTraceDetails() {
        // Example: properties {a=b} and sampling key 42 give {a=b} sampler 42; the key reads 0
        // until it is set.
        return getDetails() + " sampler " + samplingKey;
    }

    // The id of the sampler of the request's call stack
    public void setSamplingKey(long samplingKey) {
        this.samplingKey = samplingKey;
    }

    public RootNodeKey getRoot() {
        return root;
    }

    public CallGraphChecker getCallGraphChecker() {
        return callGraphChecker;
    }

    public Map<String, String> getTransactionProperties() {
        synchronized (transactionProperties) {
            // A copy made under the map's lock, so callers may iterate it freely and later writes
            // do not show in it.
            return new LinkedHashMap<String, String>(transactionProperties);
        }
    }

    // Records the exit call unless the snapshot is suspended; says whether it was recorded.
    public synchronized boolean addExitCall(SnapshotExitCall exitCall, TransactionNode node) {
        // exitCallCount does not change here; it changes only through incrementExitCallCount.
        if (suspended) {
            // Calls refused here are not kept anywhere, so resume does not bring them back.
            droppedExitCalls++;
            return false;
        }
        exitCalls.add(exitCall);
        return true;
    }

    public void recordExitCall(SnapshotExitCall exitCall) {
        addExitCall(exitCall, null);
    }

    public void addExitCalls(List<SnapshotExitCall> calls) {
        for (SnapshotExitCall exitCall : calls) {
            addExitCall(exitCall, null);
        }
    }

    // The exit calls kept and those merged by the aggregator; truncated when some came while the snapshot was
    // suspended or past its exit call limit
    public synchronized ExitCallData getExitCallData() {
        List<SnapshotExitCall> calls = new ArrayList<SnapshotExitCall>(exitCalls);
        if (exitCallTracker != null) {
            List<SnapshotExitCall> tracked = exitCallTracker.getExitCalls();
            // Example: the tracker held 3 calls when the offset was taken and holds 5 now, so its
            // 4th and 5th calls are added; a list shorter than the offset adds nothing.
            if (tracked.size() > exitCallOffset) {
                calls.addAll(tracked.subList(exitCallOffset, tracked.size()));
            }
        }
        // a call kept one by one is also aggregated when its exit point type is not supported: it is sent once
        for (SnapshotExitCall aggregated : exitCallAggregator.getAggregatedCalls()) {
            // contains scans the list and relies on SnapshotExitCall's equals, once for each
            // aggregated call.
            if (!calls.contains(aggregated)) {
                calls.add(aggregated);
            }
        }
        // The message is always null here; truncation comes from calls dropped while suspended or
        // from the aggregator's limit flag.
        return new ExitCallData(calls.toArray(new SnapshotExitCall[calls.size()]),
                droppedExitCalls > 0 || exitCallAggregator.isLimitReached(), null);
    }

    public synchronized int getExitCallCount() {
        return exitCallCount;
    }

    public synchronized void incrementExitCallCount() {
        exitCallCount++;
    }

    public synchronized void startExitCall() {
        startedExitCalls++;
    }

    // An exit call the snapshot does not keep one by one
    public synchronized void skipExitCall() {
        skippedExitCalls++;
    }

    public ExitCallAggregator getExitCallAggregator() {
        return exitCallAggregator;
    }

    public CallGraph getCallGraph() {
        return callGraph;
    }

    public void setCallGraph(CallGraph callGraph) {
        // setCallGraph, submitCallGraph and addCallGraph all replace the graph, and the last
        // writer wins; MetricGroup sends a snapshot that has a hotspot tracker and no graph to the
        // hotspot store.
        this.callGraph = callGraph;
    }

    public void submitCallGraph(CallGraph callGraph) {
        this.callGraph = callGraph;
    }

    // The call graph the sampler built for the snapshot
    public void addCallGraph(String title, int elementCount, long intervalMillis, CallGraph callGraph, boolean sampled) {
        this.callGraph = callGraph;
        // The element count becomes the value getSampleCount returns.
        this.sampleCount = elementCount;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public void setCallGraphTruncated(boolean truncated) {
        this.callGraphTruncated = truncated;
    }

    /**
     * Reports the flag set by setCallGraphTruncated, not the graph's own truncation flag, which
     * CallGraphChecker reads.
     */
    public boolean isDataTruncated() {
        return callGraphTruncated;
    }

    public HotspotCallTracker getHotspotTracker() {
        return hotspotTracker;
    }

    public void setHotspotTracker(HotspotCallTracker hotspotTracker) {
        this.hotspotTracker = hotspotTracker;
    }

    // The session a snapshot is named for is the diagnostic session it is sent under
    public void setSessionName(String sessionName) {
        this.diagnosticSessionGUID = sessionName;
    }

    public void setNamedSession(boolean namedSession) {
        this.namedSession = namedSession;
    }

    public void setCaptureSettings(Object captureSettings) {
        this.captureSettings = captureSettings;
    }

    public String getSnapshotExitSequence() {
        return snapshotExitSequence;
    }

    public synchronized int getLogMessageCount() {
        return logMessages.size();
    }

    public synchronized NameValuePair[] getLogMessages() {
        // A new array, copied under the instance lock.
        return logMessages.toArray(new NameValuePair[logMessages.size()]);
    }

    public long getEndToEndLatency() {
        return endToEndLatency;
    }

    public int getEndToEndUserExperience() {
        return endToEndUserExperience;
    }

    public boolean getDelayedDeepDive() {
        return delayedDeepDive;
    }

    public int getDelayedDeepDiveOffset() {
        return delayedDeepDiveOffset;
    }

    /** Marks the snapshot as started by a slow or stall check while its transaction ran. */
    public void setDelayedDeepDive(boolean delayedDeepDive) {
        this.delayedDeepDive = delayedDeepDive;
    }

    /** How many milliseconds after its transaction began the check started the snapshot. */
    public void setDelayedDeepDiveOffset(int delayedDeepDiveOffset) {
        this.delayedDeepDiveOffset = delayedDeepDiveOffset;
    }

    public String getDiagnosticSessionGUID() {
        return diagnosticSessionGUID;
    }

    public boolean isCaptured() {
        return captured;
    }

    public boolean isOnCallStack() {
        return onCallStack;
    }

    /** The transaction left the exit call it was in: the snapshot's call stack position is cleared. */
    public void resetCurrentNode() {
        onCallStack = false;
    }

    /** The snapshot a threshold check made after its transaction ended is taken for that transaction. */
    public void attach(TransactionContext2 context) {
        // Compared by identity, so a different context object for the same request does not mark
        // the snapshot as captured.
        if (context == transactionContext) {
            captured = true;
        }
    }

    public void setChained(boolean chained) {
        this.chained = chained;
    }

    public void setChainInfo(String chainInfo) {
        this.chainInfo = chainInfo;
    }

    public synchronized void setExitCallTracker(TransactionSnapshotContext exitCallTracker) {
        this.exitCallTracker = exitCallTracker;
    }

    // The exit calls the transaction recorded so far are not the snapshot's
    public synchronized void setExitCallOffset(TransactionSnapshotContext exitCallTracker) {
        // Takes the tracker's current size: for example, 3 calls now means the first 3 are left
        // out. Without this call the offset stays 0 and every tracked call belongs to the
        // snapshot; pass the same tracker that was given to setExitCallTracker.
        this.exitCallOffset = exitCallTracker.getExitCalls().size();
    }

    public void suspend() {
        // Written without the lock while addExitCall reads it under the lock, so calls arriving
        // before resume are dropped and counted.
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    // Ends the sampling of the call stack, once: the call graph takes no more calls.
    public synchronized void finishCallGraph() {
        // Does nothing before start; the flag limits sampler.finish to one call even when both
        // finish and complete reach this method.
        if (sampler != null && !callGraphFinished) {
            callGraphFinished = true;
            sampler.finish(this);
        }
    }

    // Ends the sampling and hands the snapshot to the service that reports it, once.
    public void complete() {
        if (completed) {
            return;
        }
        // completed is set before the sampling ends, so a second complete returns at once; the
        // graph is finished before the callback gets the snapshot.
        completed = true;
        finishCallGraph();
        // A snapshot discarded before this point is finished but never submitted; one discarded
        // afterwards has already gone to the callback.
        if (callback != null && !discarded) {
            callback.submitSnapshot(this);
        }
    }

    // The request returned: the sampling ends; the snapshot service completes the snapshot once it has its end time.
    public void finish() {
        // Leaves completed false, so MetricGroup keeps a registered snapshot waiting until
        // complete is called.
        finishCallGraph();
    }

    public boolean isCompleted() {
        return completed;
    }

    public void discard() {
        // Only sets the flag: a running sampler keeps sampling until finishCallGraph or complete
        // ends it, and MetricGroup then drops the snapshot.
        discarded = true;
    }

    // The request ended before the snapshot was completed: it is not reported.
    public void abort() {
        discard();
    }

    public boolean isDiscarded() {
        return discarded;
    }
}
