/*
 * Turns finished transaction snapshot contexts into request segments and process snapshots, holds
 * them in two bounded queues, and ships them to the controller. submitTransaction builds a
 * RequestSegmentData through buildRequestSegment. That segment is either offered to the request
 * queue or handed to the segment collector for later. A segment that carries a call graph also
 * yields a process snapshot, and that snapshot's call-graph and allocation segments are pushed
 * back onto the request queue. run, the AgentRunnable body, merges the collector's completed
 * segments with both drained queues, sends them in one controller request, then reports exit
 * calls. Message and logger text comes from stringTable, filled during class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.ControllerClientFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.ValueChangeLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionAgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionStatsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFormatter;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.util.IdCollection;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.MetricBatch;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SnapshotManager2
        implements AgentRunnable
{
    /**
     * Assigned in the static initializer at the end of the class; exitCallLogger reads it safely
     * because class initialization finishes before any instance exists.
     */
    private static final Logger log;
    private final LoggerAdapter exitCallLogger = new LoggerAdapter(log);

    /**
     * Caps warnings for null controller responses: with the post-increment test in sendSnapshots,
     * five consecutive null responses warn and later ones stay silent until a non-null response
     * resets the count.
     */
    private static final int MAX_RETRY_WARNINGS = 5;

    /**
     * Offer on a full ArrayBlockingQueue returns false instead of blocking, so anything beyond
     * these capacities is dropped, with a warning or a false return.
     */
    private static final int REQUEST_QUEUE_CAPACITY = 500;
    private static final int PROCESS_QUEUE_CAPACITY = 100;

    /**
     * Shared zero-length array, so setExitCallData never leaves a segment with a null exit-call
     * array.
     */
    private static final SnapshotExitCall[] EMPTY_EXIT_CALLS = new SnapshotExitCall[0];

    private final IConfigurationChannel configChannel;
    private final MemorySnapshotter segmentDumper;
    /**
     * Pending counts start at zero and change only through addPendingRequests, addPendingProcesses
     * and resetCounters; queue offers and drains do not touch them.
     */
    private final AtomicCounter requestCounter = new BoundedCounter(0);
    /**
     * Holds segments deferred in buildRequestSegment; run puts its completed segments ahead of the
     * queued ones.
     */
    private final SegmentCollector deferredSegments;
    private final BlockingQueue<RequestSegmentData> requestQueue = new ArrayBlockingQueue<RequestSegmentData>(REQUEST_QUEUE_CAPACITY);
    private final AtomicCounter processCounter = new BoundedCounter(0);
    private final BlockingQueue<ProcessSnapshotData> processQueue = new ArrayBlockingQueue<ProcessSnapshotData>(PROCESS_QUEUE_CAPACITY);
    private final ControllerClientFactory controllerRequestFactory;
    private final AgentContext2 sampler;
    /**
     * Volatile so a setEnabled call from another thread is seen by run; while false, run still
     * drains the queues but sends nothing.
     */
    private volatile boolean enabled = true;
    private final TransactionMonitor transactionMonitor;
    /**
     * Count of consecutive null controller responses, reset by any non-null response.
     */
    private int consecutiveFailures = 0;

    public SnapshotManager2(IConfigurationChannel cc, MemorySnapshotter mem,
                                       ControllerClientFactory controllerRequestFactory,
                                       AgentContext2 sampler, SegmentCollector deferredSegments,
                                       TransactionMonitor transactionMonitor)
    {
        this.configChannel = cc;
        this.segmentDumper = mem;
        this.controllerRequestFactory = controllerRequestFactory;
        this.sampler = sampler;
        this.deferredSegments = deferredSegments;
        this.transactionMonitor = transactionMonitor;
    }

    /**
     * Returns true only when a segment was built and accepted by the request queue. Discarded
     * contexts and an exceeded backlog return false before any work is done. A null segment
     * (deferred, no agent context, or a non-positive id) also returns false. Any Throwable is
     * logged and becomes false.
     */
    public boolean submitTransaction(SnapshotContext context)
    {
        if (log.isDebugEnabled())
        {
            log.debug(stringTable[31] + context.getDeepDivePolicy() + stringTable[33] +
                    stringTable[29] + context.getRequestGUID() + stringTable[33] +
                    stringTable[30] + context.getTraceDetails());
        }

        if (context.isDiscarded())
        {
            if (log.isDebugEnabled())
            {
                log.debug(stringTable[28] + context);
            }

            return false;
        }

        if (isRequestBacklogExceeded())
        {
            log.info(stringTable[24] + SnapshotService4.maxSnapshotCount + stringTable[26] + stringTable[34]);

            return false;
        }

        try
        {
            RequestSegmentData rs = buildRequestSegment(context, this.sampler);

            if (null == rs)
            {
                return false;
            }

            boolean succeeded = this.requestQueue.offer(rs);

            if (!succeeded)
            {
                log.warn(stringTable[32]);
            }

            // Debug listeners hear about the segment even when the queue rejected it.
            notifyDebugListeners(rs, this.transactionMonitor);

            return succeeded;
        }
        catch (Throwable t)
        {
            log.error(stringTable[27], t);
        }

        return false;
    }

    /**
     * Offers a prepared segment; if the queue is full the segment is lost and only a warning
     * remains.
     */
    public void enqueueSegment(RequestSegmentData rs)
    {
        boolean succeeded = this.requestQueue.offer(rs);
        if (!succeeded)
        {
            log.warn(stringTable[25]);
        }
    }

    /**
     * Call-graph and allocation segments derived from the process snapshot go onto the request
     * queue first. An IOException there is logged, and the process snapshot is still offered to
     * the process queue.
     */
    public void enqueueProcessSnapshot(ProcessSnapshotData ps)
    {
        try
        {
            sendCallGraph(ps);
            sendAllocationGraph(ps);
        }
        catch (IOException e)
        {
            log.error(stringTable[36], e);
        }

        boolean succeeded = this.processQueue.offer(ps);
        if (!succeeded)
        {
            log.warn(stringTable[37]);
        }
    }

    /**
     * Drops everything pending in both queues; segments held by the collector are untouched.
     */
    public void clearQueues()
    {
        this.requestQueue.clear();
        this.processQueue.clear();
    }

    public void resetCounters()
    {
        this.requestCounter.set(0);
        this.processCounter.set(0);
    }

    /**
     * Periodic send step. Deferred segments are added first, so they precede queued segments in
     * the request. It returns without sending when the agent is not initialized or enabled, or
     * when nothing is pending. Every Throwable is caught so one failed cycle does not escape to
     * the caller.
     */
    public void run()
    {
        boolean trace = log.isDebugEnabled();
        try
        {
            if (!this.configChannel.isInitializedAndAgentEnabled()) {
                return;
            }

            List logDatas = new ArrayList();
            logDatas.addAll(this.deferredSegments.collectCompleted());

            this.requestQueue.drainTo(logDatas);

            List processDatas = new ArrayList();
            this.processQueue.drainTo(processDatas);

            if ((logDatas.isEmpty()) && (processDatas.isEmpty()))
            {
                return;
            }

            // The lists are local, so data already drained is discarded here rather than requeued.
            if (!this.enabled)
            {
                if (trace)
                {
                    log.debug(stringTable[16]);
                }

                return;
            }

            // Exit calls are reported after the send whatever its outcome, but only when there
            // were request segments.
            sendSnapshots(logDatas, processDatas, this.controllerRequestFactory);
            if (logDatas.isEmpty())
            {
                return;
            }

            reportSegmentExitCalls(logDatas);

            if (trace)
            {
                log.debug(stringTable[12] + logDatas.size() + stringTable[15] + this.requestCounter + stringTable[17]);
                log.debug(stringTable[12] + processDatas.size() + stringTable[14] + this.processCounter + stringTable[17]);
            }
        }
        catch (Throwable t)
        {
            log.warn(stringTable[13], t);
        }
    }

    /**
     * Builds one controller request holding all segments and process snapshots. A batch that
     * reports an error or rejection is never sent. A non-null response resets consecutiveFailures,
     * and an unsuccessful one is only logged. ControllerException is logged as an error and any
     * other exception as a warning. Nothing is retried or requeued here.
     */
    private void sendSnapshots(List<RequestSegmentData> segments, List<ProcessSnapshotData> processSnapshots, ControllerClientFactory factory)
    {
        try
        {
            LoggerAdapter loggerAdapter = new LoggerAdapter(log);
            ControllerRequest request = factory.createSnapshotRequest(this.configChannel.getControllerHost(), this.configChannel.getControllerPort(), this.configChannel.getMachineID(), loggerAdapter);

            request.setNodeIdString(this.configChannel.getNodeIDString());
            request.setRequestSegments(segments);
            request.setProcessSnapshots(processSnapshots);

            logSegments(segments);
            MetricBatch requestBatch = request.buildBatch();

            if (requestBatch.hasError() || requestBatch.isRejected())
            {
                log.error(stringTable[1] + requestBatch.getErrorDetail());

                return;
            }
            try {
                ControllerRequest response = factory.send(requestBatch, loggerAdapter);
                if (response != null)
                {
                    this.consecutiveFailures = 0;
                    if (response.hasChanges())
                    {
                        ValueChangeLogger.logRequestInfoChange(stringTable[2], request, response);
                    }

                    if (!response.isSuccessful())
                    {
                        log.warn(stringTable[3] + response.getDescription());
                    }
                    if (log.isDebugEnabled())
                    {
                        log.debug(stringTable[5] + response.getDescription());
                    }
                    return;
                }
                // Post-increment compares the old count: counts 0 through 4 warn, giving five
                // warnings, then silence until a reset.
                if (this.consecutiveFailures++ < MAX_RETRY_WARNINGS)
                {
                    log.warn(stringTable[0]);
                }
            }
            catch (ControllerException e)
            {
                log.error(stringTable[4] + e);
            }

            return;
        }
        catch (Exception e)
        {
            log.warn(stringTable[6], e);
        }
    }

    /**
     * Builds a flat array for TransactionStatsReporter: slot 0 holds a label, then one GUID and
     * exit-call array pair follows per segment. Three segments give 2*3+1 = 7 slots: label, g1,
     * e1, g2, e2, g3, e3. Segments without exit calls keep their pair, but nothing is enqueued
     * unless at least one segment has a non-empty array.
     */
    private void reportSegmentExitCalls(List<RequestSegmentData> datas)
    {
        boolean has_exit_calls = false;

        Object[] xPropText = new Object[datas.size() * 2 + 1];
        int idx = 1;

        xPropText[0] = stringTable[35];

        for (Iterator iterator = datas.iterator(); iterator.hasNext();)
        {
            RequestSegmentData rs = (RequestSegmentData)iterator.next();

            xPropText[(idx++)] = rs.getRequestGUID();
            xPropText[(idx++)] = rs.getSnapshotExitCalls();

            if ((rs.getSnapshotExitCalls() != null) && (rs.getSnapshotExitCalls().length > 0))
            {
                has_exit_calls = true;
            }
        }

        if (has_exit_calls)
        {
            TransactionStatsReporter.enqueue(xPropText);
        }
    }

    /**
     * Silent form of enqueueSegment: a full queue shows only in the false return.
     */
    public boolean tryEnqueueSegment(RequestSegmentData rs)
    {
        boolean succeeded = this.requestQueue.offer(rs);

        return succeeded;
    }

    public int getPendingRequestCount() {
        return this.requestCounter.get();
    }

    /**
     * Adjusts the count read by isRequestBacklogExceeded; a negative argument lowers it.
     */
    public int addPendingRequests(int count) {
        return this.requestCounter.addAndGet(count);
    }

    public int addPendingProcesses(int count) {
        return this.processCounter.addAndGet(count);
    }

    /**
     * Returns a segment ready to queue, or null in three cases: no TransactionAgentContext, a
     * business-transaction id that is not positive, or a deferred segment. Without a context, dev
     * mode logs at debug level and other modes warn; both return null.
     */
    public RequestSegmentData buildRequestSegment(SnapshotContext snapshotContext, AgentContext2 sampler)
            throws IOException
    {
        long btId = snapshotContext.getBusinessTransactionId();

        TransactionAgentContext btAgentContext = snapshotContext.getTransactionAgentContext();

        if (null == btAgentContext)
        {
            if (com.fenvetra.ee.agent.appagent.kernel.AgentKernel.getInstance().isDevMode())
            {
                log.debug(stringTable[22]);

                return null;
            }

            log.warn(stringTable[22]);

        }
        else if (btId > 0L)
        {
            RequestSegmentData ss = new RequestSegmentData();

            IdCollection seIds = btAgentContext.getServiceEndPointIds();

            // Endpoint ids are set only when present, otherwise the segment keeps its default.
            if ((null != seIds) && (seIds.size() > 0))
            {
                ss.setServiceEndPointIds(seIds.toArray());
            }

            ss.setApplicationComponentNodeId(this.configChannel.getNodeID());
            ss.setBusinessTransactionId(btId);

            // The skew handler converts the context start time to controller time inside
            // populateSegment.
            populateSegment(ss, snapshotContext, new com.fenvetra.ee.agent.commonservices.NodeSkewHandler(this.configChannel.getSkewHandler()));

            // Evaluated only when assertions are enabled with -ea.
            assert btAgentContext.getTransactionDefinition().getId() == btId;

            RequestUserExperience requestUserExperience = btAgentContext.getUserExperience();
            RequestUserExperience snapshotUserExperience = EnumUtil.coalesce(requestUserExperience, requestUserExperience);
            ss.setUserExperience(snapshotUserExperience);

            // Deferral never happens in dev mode. A deferred segment is stored in the collector
            // under its request key and GUID and reaches the controller later through run, hence
            // the null return.
            if ((sampler.shouldDefer(ss, btAgentContext, this.transactionMonitor)) && (!com.fenvetra.ee.agent.appagent.kernel.AgentKernel.getInstance().isDevMode()))
            {
                if (log.isDebugEnabled())
                {
                    log.debug(stringTable[20] + ss.getRequestGUID() + stringTable[21]);
                }

                this.deferredSegments.addSegment(ss, btAgentContext.getRequestKey(), snapshotContext.getRequestGUID());
                return null;
            }

            appendLogSummary(ss, snapshotContext.getRequestGUID());

            if (log.isDebugEnabled())
            {
                // Memory recording runs only with debug logging on.
                this.segmentDumper.recordMemory(ss, true);
            }

            return ss;
        }

        return null;
    }

    /**
     * Copies timing, exit sequence, log messages, start time, call chain, exit calls, call graph,
     * transaction properties and end-to-end values onto the segment. Log messages are copied only
     * for a positive count, so appendLogSummary sees null when there are none.
     */
    private void populateSegment(RequestSegmentData ss, SnapshotContext snapshotContext, com.fenvetra.ee.agent.commonservices.NodeSkewHandler nodeSkewHandler)
            throws IOException
    {
        ss.setTimeTakenInMilliSecs(snapshotContext.getTimeTakenInMillis());
        ss.setSnapshotExitSequence(snapshotContext.getSnapshotExitSequence());

        if (snapshotContext.getLogMessageCount() > 0)
        {
            ss.setLogMessages(snapshotContext.getLogMessages());
        }

        long controllerTime = nodeSkewHandler.toControllerTime(snapshotContext.getStartTime());

        ss.setServerStartTime(controllerTime);
        setCallChainData(ss, snapshotContext.getCallerChain());
        setExitCallData(ss, snapshotContext.getExitCallData());
        setCallGraphData(ss, snapshotContext);

        // Must follow setExitCallData, which overwrites the truncation flag and message. This step
        // raises the flag, with a generic message, only when the context was truncated and the
        // exit-call data was not.
        if ((snapshotContext.isDataTruncated()) && (!ss.isExitCallsDataTruncated()))
        {
            ss.setExitCallsDataTruncated(true);
            ss.setExitCallsDataTruncationMessage(stringTable[23]);
        }

        Map txnPropertiesMap = snapshotContext.getTransactionProperties();
        ss.setTransactionProperties(NameValuePair.convertMap(txnPropertiesMap));

        long endToEndLatencyInNanos = snapshotContext.getEndToEndLatency();
        ss.setEndToEndLatency(endToEndLatencyInNanos);

        int endToEndUserExperience = snapshotContext.getEndToEndUserExperience();
        ss.setEndToEndUserExperience(endToEndUserExperience);
    }

    /**
     * Keeps valid exit calls in their original order and detaches each invalid one from its call
     * element, if it has one. Entries must be non-null. The result is a new array and may be
     * empty; four calls with one invalid give three.
     */
    private SnapshotExitCall[] filterValidExitCalls(SnapshotExitCall[] exitCalls)
    {
        List retval = new ArrayList(exitCalls.length);

        for (int i = 0; i < exitCalls.length; i++)
        {
            SnapshotExitCall exitCall = exitCalls[i];

            if (exitCall.isValid())
            {
                retval.add(exitCall);
            }
            else if (exitCall.getCallElement() != null)
            {
                // detach invalid exit calls from their call graph element
                exitCall.getCallElement().removeExitCall(exitCall, this.exitCallLogger);
            }
        }

        return (SnapshotExitCall[])retval.toArray(new SnapshotExitCall[retval.size()]);
    }

    /**
     * An empty caller chain marks the segment first in its chain and leaves the call chain string
     * unset; otherwise the entries are formatted into one string. The list must be non-null.
     */
    private void setCallChainData(RequestSegmentData ssegment, List<CallerChainEntry> callerEntryList)
    {
        if (callerEntryList.isEmpty())
        {
            ssegment.setFirstInChain(true);
            return;
        }

        String callChain = ExitCallFormatter.format(callerEntryList);
        ssegment.setCallChain(callChain);
    }

    /**
     * Only a non-null call graph adds deep-dive data, with wait and block times taken from the
     * root when it exists. The segment is converted into a process snapshot and queued, which also
     * pushes derived segments onto the request queue. enrichSegment runs whether or not there is a
     * call graph.
     */
    private void setCallGraphData(RequestSegmentData ssegment, SnapshotContext snapshotContext)
            throws IOException
    {
        CallGraph callGraph = snapshotContext.getCallGraph();

        if (null != callGraph)
        {
            TransactionSnapshotData snapshotData = new TransactionSnapshotData();
            snapshotData.setCallGraph(callGraph);

            if (null != callGraph.getRoot())
            {
                ssegment.setTotalWaitTime(callGraph.getRoot().getWaitTime());
                ssegment.setTotalBlockTime(callGraph.getRoot().getBlockTime());
            }

            ssegment.setSnapshotData(snapshotData);

            ssegment.setHasDeepDiveData(true);
            ssegment.setDeepDivePolicy(snapshotContext.getDeepDivePolicy());
            ssegment.setDelayedDeepDive(snapshotContext.getDelayedDeepDive());
            ssegment.setDelayedDeepDiveOffSet(snapshotContext.getDelayedDeepDiveOffset());
            enqueueProcessSnapshot(SnapshotConverter.toProcessSnapshot(ssegment));

            // This backlog check only logs; the segment is still built and returned.
            if (isRequestBacklogExceeded())
            {
                log.info(stringTable[24] + SnapshotService4.maxSnapshotCount + stringTable[8]);
            }
            ssegment.setDiagnosticSessionGUID(snapshotContext.getDiagnosticSessionGUID());
        }

        AgentBootstrap.getAgent().enrichSegment(ssegment, snapshotContext);
    }

    /**
     * Queued without a warning, so a full request queue drops the call-graph segment; the backlog
     * check only logs.
     */
    private void sendCallGraph(ProcessSnapshotData pss) throws IOException
    {
        if (null != pss.getSnapshotData().getCallGraph())
        {
            tryEnqueueSegment(SnapshotConverter.toCallGraphSegment(pss));

            if (isRequestBacklogExceeded())
            {
                log.info(stringTable[7] + SnapshotService4.maxSnapshotRetention + stringTable[8]);
            }
        }
    }

    /**
     * Same flow as sendCallGraph, for the allocation graph.
     */
    private void sendAllocationGraph(ProcessSnapshotData pss) throws IOException
    {
        if (null != pss.getAllocationData().getAllocationGraph())
        {
            tryEnqueueSegment(SnapshotConverter.toAllocationSegment(pss));

            if (isRequestBacklogExceeded())
            {
                log.info(stringTable[7] + SnapshotService4.maxSnapshotRetention + stringTable[8]);
            }
        }
    }

    /**
     * Null exit calls become the shared empty array; otherwise invalid calls are filtered out. The
     * truncation flag and message always come from the exit-call data, replacing earlier values.
     */
    private void setExitCallData(RequestSegmentData ssegment, ExitCallData exCallData)
    {
        SnapshotExitCall[] exitCalls = exCallData.getExitCalls();

        if (null == exitCalls)
        {
            exitCalls = EMPTY_EXIT_CALLS;
        }
        else
        {
            SnapshotExitCall[] validExitCalls = filterValidExitCalls(exitCalls);

            exitCalls = validExitCalls;
        }

        ssegment.setSnapshotExitCalls(exitCalls);

        ssegment.setExitCallsDataTruncated(exCallData.isTruncated());
        ssegment.setExitCallsDataTruncationMessage(exCallData.getTruncationMessage());
    }

    /**
     * True when pending requests exceed maxSnapshotCount times 1024. For maxSnapshotCount 5 the
     * limit is 5120, so 5120 pending passes and 5121 does not.
     */
    public boolean isRequestBacklogExceeded() {
        return this.requestCounter.get() > SnapshotService4.maxSnapshotCount * 1024;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The early return skips building per-segment strings when debug logging is off.
     */
    private void logSegments(List<RequestSegmentData> datas) {
        if (!log.isDebugEnabled()) return;

        for (RequestSegmentData ss : datas)
            log.debug(ss.toString());
    }

    /**
     * Falls back to the request GUID when the segment has no summary, then appends log message
     * values. Values are concatenated until the text exceeds 256 characters; then a marker is
     * added and the loop stops. A long value is appended whole, so the text can pass 256: with
     * values of 200 and 100 characters the length reaches 300, then the marker follows.
     */
    public static void appendLogSummary(RequestSegmentData ss, String requestGUID) {
        if (com.fenvetra.ee.util.string.StringUtils.isNullOrEmpty(ss.getSummary())) {
            ss.setSummary(requestGUID);
        }

        NameValuePair[] logMessages = ss.getLogMessages();
        if (logMessages == null)
            return;

        StringBuilder sb = new StringBuilder(256);

        for (NameValuePair logMessage : logMessages) {
            sb.append(logMessage.getValue());
            if (sb.length() > 256) {
                sb.append(stringTable[18]);
                break;
            }
        }

        StringBuilder summary = new StringBuilder(300);
        String currentSummary = ss.getSummary();
        if (currentSummary != null) {
            currentSummary = currentSummary.trim();
        }

        String logMessageSummary = sb.toString().trim();

        summary.append(currentSummary);

        // A separator goes in only when both the trimmed summary and the trimmed log text are
        // non-empty.
        if ((!com.fenvetra.ee.util.string.StringUtils.isNullOrEmpty(currentSummary)) && (logMessageSummary.length() > 0)) {
            summary.append(stringTable[19]);
        }

        // The untrimmed log text is appended, although the separator test used the trimmed one.
        summary.append(sb.toString());

        ss.setSummary(summary.toString());
    }

    /**
     * Runs only when snapshot listeners are registered. The event carries the definition found by
     * business-transaction id, or a bare BusinessTransaction holding just the id when none is
     * found, plus a label chosen by whether the segment is first in chain. Failures are logged and
     * not rethrown.
     */
    public void notifyDebugListeners(RequestSegmentData ss, TransactionMonitor transactionMonitor)
    {
        if (AgentDebugEventSender.hasSnapshotListeners)
        {
            try
            {
                BusinessTransaction2 rb = transactionMonitor.findBusinessTransaction(Long.valueOf(ss.getBusinessTransactionId()));

                BusinessTransaction businessTransaction = new BusinessTransaction();
                businessTransaction.setId(ss.getBusinessTransactionId());

                AgentDebugSnapshotEvent event = new AgentDebugSnapshotEvent(stringTable[11], ss, ss.isFirstInChain() ? stringTable[9] : stringTable[10], ss.getRequestGUID(), ss.getDiagnosticSessionGUID(), rb != null ? rb.getDefinition() : businessTransaction, ss.getDeepDivePolicy());

                AgentDebugEventSender.getInstance().onEvent(event);
            }
            catch (Throwable t)
            {
                log.error(t.toString(), t);
            }

        }
    }

    public AgentRunnable createSnapshotHandle()
    {
        return new SnapshotSenderTask(this);
    }

    // XOR-encoded string constants, decoded once at class initialization
    private static final String[] stringTable = {
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars(""))};

    /**
     * Only a one-character input is flipped with 0x3d before decryptString; longer inputs pass
     * through unchanged.
     */
    private static char[] toXorChars(String s) {
        char buf[] = s.toCharArray();
        if (buf.length == 1) buf[0] = (char)( buf[0] ^ 0x3d );
        return buf;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, then interns the
     * result so equal strings share one instance. Position 7 gives 7 % 5 = 2, which selects 0x35.
     */
    private static String decryptString(char[] buf) {
        for (int i = 0, n = buf.length; i < n; ++i)
            switch (i % 5) {
                case 0 : buf[i] = (char)(buf[i] ^ 0x7b); break; // '{'
                case 1 : buf[i] = (char)(buf[i] ^ 0x48); break; // 'H'
                case 2 : buf[i] = (char)(buf[i] ^ 0x35); break; // '5'
                case 3 : buf[i] = (char)(buf[i] ^ 0x1f); break;
                default : buf[i] = (char)(buf[i] ^ 0x3d); break; // '='
            }
        return new String(buf).intern();
    }

    /**
     * Runs after stringTable is filled, because static initializers execute in textual order.
     */
    static
    {
        log = Logger.getLogger(decryptString(toXorChars("")));
    }
}
