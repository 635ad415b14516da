package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.snapshot.DetailProvider;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.AgentComponent;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentRegistry;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.DefaultProviderHolder;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.EventBus;
import com.fenvetra.ee.util.spi.ObjectHolder;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Filters, converts and offers call stack samples to an internal queue, provides
 * the samples as a {@link CallGraph} and manages scheduled processing.
 * 
 * @see CallGraphBuilder
 * @see CallGraph
 */
public class CallStackSampler implements AgentComponent
{
    /** Directory name of trace log. */
    public static final String outputDirName;

    /** Amount of time to wait to offer a sample to the internal queue. */
    private static final int offerTimeoutSeconds = 30;

    /**
     * Message explaining sampling was truncated.
     */
    private static final String truncationMessage;

    private static final Logger log;
    private static final Logger traceLog;

    /**
     * Resolves stack frames to calls; shared by all samplers.
     */
    private static final CallResolver resolver;

    /** Agent name. */
    private final String agentName;

    /** Call stack filter. */
    private final CallStackFilter config;

    /**
     * Snapshot to capture data for.
     */
    private SnapshotContext snapshot;

    /**
     * Snapshot to capture data for.
     * <p>
     * Used as a fallback after the snapshot has been released.
     */
    private WeakReference<SnapshotContext> snapshotRef;

    private final EventBus scheduler;

    private final RootNodeKey options;
    private final boolean httpFlagE;
    private final boolean httpFlagF;
    private final long startTime;

    private final CallStackSample sample;

    private final Snapshot.CpuTimeCapture cpuTimeCapture;

    /** Queue of samples. Is never null. */
    private final BlockingQueue<CallStackSample> sampleQueue;

    /** Set of excluded packages. */
    private final Set<String> excludedPackages = new HashSet<String>();

    private ObjectHolder<CallGraphBuilder> currentTask = new DefaultProviderHolder<CallGraphBuilder>();

    /** Handle to the scheduled sampling task. */
    private ScheduledTask scheduledTask;

    /** Flag to indicate this object has been stopped. */
    private volatile boolean closed = false;

    /** Counts dropped samples. */
    private final AtomicCounter droppedCounter = new BoundedCounter(0);

    /**
     * Transaction being sampled.
     */
    private final WeakReference<TransactionContext2> transactionRef;

    /**
     * Debug enabled?
     * <p>
     * Cached when the sampler is created.
     */
    private final boolean debugEnabled = log.isDebugEnabled();

    /**
     * Constructor.
     *
     * @param txContext       The transaction to use.
     * @param options         snapshot options
     * @param sample          initial/placeholder sample to use
     * @param snapshot        the snapshot to associate sampling data with
     * @param queueCapacity   the sample queue size
     * @param cpuTimeCapture  Cpu Time capturer
     * @param scheduler       Event bus
     * @param config          call stack filter config
     */
    public CallStackSampler(TransactionContext2 txContext, RootNodeKey options, CallStackSample sample,
                            SnapshotContext snapshot, int queueCapacity,
                            Snapshot.CpuTimeCapture cpuTimeCapture, EventBus scheduler,
                            CallStackFilter config) {
        boolean flag = AgentFlags.controlFlag != 0;
        if (sample == null) {
            throw new IllegalStateException(stringTable[15]);
        }

        this.options = options;
        this.sample = sample;
        this.config = config;
        this.scheduler = scheduler;
        this.snapshot = snapshot;
        this.snapshotRef = new WeakReference<SnapshotContext>(snapshot);
        this.cpuTimeCapture = cpuTimeCapture;
        this.agentName = AgentBootstrap.getAgent().getAgentName();
        this.sampleQueue = new LinkedBlockingQueue<CallStackSample>(queueCapacity);
        this.transactionRef = new WeakReference<TransactionContext2>(txContext);
        TransactionContext3 extras = txContext.getEntryPoint();
        this.httpFlagE = CallStackFlags.isHttpFlagE(extras);
        this.httpFlagF = CallStackFlags.isHttpFlagF(extras);

        // start times
        this.startTime = AgentIdentity.now();

        if (debugEnabled) {
            if (snapshot != null)
                log.debug(stringTable[14] + snapshot.getId() + stringTable[12] + snapshot.getName() +
                        stringTable[13] + snapshot.getGuid() + "");
        }

        AgentRegistry.getInstance().register(this);
        if (AgentFlags.flipControlFlag) {
            AgentFlags.controlFlag = flag ? 0 : 1;
        }
    }

    /**
     * Initialise for a new snapshot.
     * <p>
     * Does nothing once the sampler is closed.
     *
     * @param rate schedule rate
     * @param traceSink the sink of trace data
     */
    public void start(int rate, final CallStackSink traceSink) {
        if (isClosed()) {
            return;
        }

        CallStackSink traceSinkFinal;
        if (traceSink == null) {
            traceSinkFinal = NullSink.INSTANCE;
            if (traceLog.isTraceEnabled() && !AgentKernel.getInstance().isDisabled()) {
                try {
                    PrintWriter writer = openTraceWriter(config.getName());
                    traceSinkFinal = new FileCallStackSink(writer, agentName, snapshot.getName());
                } catch (Exception e) {
                    log.trace(stringTable[17]
                            + snapshot.getName() + "", e);
                }
            }
        } else {
            traceSinkFinal = traceSink;
        }

        CallGraphBuilder cgBuilder = new CallGraphBuilder(sampleQueue, sample, options, cpuTimeCapture, this, traceSinkFinal, transactionRef);
        currentTask.set(cgBuilder);
        scheduledTask = scheduler.schedule(cgBuilder,
                rate * 2 /* first run after 2X rate */, rate, AgentTimeUnit.MILLISECONDS);
        if (scheduledTask == null && debugEnabled) {
            log.debug(String.format(stringTable[19], cgBuilder));
            if (AgentFlags.controlFlag == 0) {
                return;
            }
        }

        if (log.isTraceEnabled()) {
            log.trace(String.format(stringTable[18], this.toString(), cgBuilder.toString()));
        }
    }

    /**
     * Get the current sampling task.
     *
     * @return the sampler task
     */
    public CallGraphBuilder getTask() {
        return currentTask.get();
    }

    /**
     * Create and open a trace log file.
     *
     * @return opened {@link PrintWriter}
     * @throws IOException if writer cannot be created
     */
    PrintWriter openTraceWriter(String logName) throws IOException {
        String agentId = Long.toString(AgentIdentity.getId());
        File serviceDir;
        serviceDir = new File(logName, outputDirName);
        serviceDir.mkdirs();
        String sb = stringTable[10] + agentId +
                stringTable[8] +
                stringTable[9];
        File file = new File(serviceDir, sb);
        log.trace(stringTable[11]
                + file + "");
        return new PrintWriter(file);
    }

    /**
     * Note the loss of a sample.
     * <p>
     * The dropped sample counter will be incremented.
     */
    public void discardSample() {
        recordDroppedSample();
    }

    /**
     * Is the internal sample queue full?
     * 
     * @return true if so, else false
     */
    public boolean isQueueFull() {
        return sampleQueue.remainingCapacity() == 0;
    }

    /**
     * Offer supplied sample to internal queue if not full.
     * 
     * @param newSample
     *            the sample
     * @return true if the sample was offered
     */
    public boolean offer(CallStackSample newSample) {
        if (log.isTraceEnabled()) {
            log.trace(String.format(stringTable[3],
                    this.toString()));
        }

        if (isClosed()) {
            return false;
        }

        if (newSample.isStackEmpty()) {
            return false;
        }

        if (sampleQueue.remainingCapacity() == 0) {
            // queue is full
            recordDroppedSample();
            return false;
        }

        if (debugEnabled) {
            log.debug(String.format(stringTable[2], this, newSample));
        }

        if (!sampleQueue.offer(newSample)) {
            // queue was full
            recordDroppedSample();
            return false;
        }

        return true;
    }

    /**
     * Offer supplied sample to internal queue blocking if necessary.
     * 
     * @param newSample
     *            the sample
     */
    public void offerBlocking(CallStackSample newSample) {
        if (log.isTraceEnabled()) {
            log.trace(String.format(stringTable[6],
                    this.toString()));
        }

        if (isClosed()) {
            return;
        }

        try {
            if (!sampleQueue.offer(newSample, offerTimeoutSeconds, TimeUnit.SECONDS)) {
                log.error(stringTable[5]);
                if (null != snapshot && !isClosed()) {
                    submitGraph(snapshot.getCallGraph());
                }
            }
        }
        catch (InterruptedException e) {
            log.debug(stringTable[7], e);
        }
    }

    /**
     * Mark the current sampling task as finished.
     */
    public void flushTask() {

        if (log.isTraceEnabled()) {
            log.trace(String.format(stringTable[20],
                    this.toString()));
        }

        if (isClosed()) {
            return;
        }

        stopTask();

        final SnapshotContext snapshot = this.snapshot;
        if (debugEnabled) {
            if (snapshot != null) {
                log.debug(stringTable[21] + snapshot.getId());
            }
        }
    }

    /**
     * Shutdown. Stop sampling and reject further samples.
     */
    public void stop() {

        if (debugEnabled) {
            log.debug(String.format(stringTable[16], this));
        }

        closed = true;

        // Mark the current sampler task as finished.
        stopTask();

        // Drop queued samples and cancel the scheduled sampler task.
        sampleQueue.clear();
        cancelScheduled();
    }

    /**
     * Mark the current task as finished.
     */
    private void stopTask() {
        CallGraphBuilder task = currentTask.get();
        if (task != null) {
            task.markFinished();
        }
    }

    /**
     * Submit a graph to the snapshot.
     * @param graph the call graph
     */
    void submitGraph(CallGraph graph) {
        if (debugEnabled) {
            log.debug(String.format(stringTable[25], this));
        }

        CallElement root = graph.getRoot();
        String title = root.toString() + stringTable[26]
                + root.getLineNumber() + "";
        int elementCount = graph.getTotalElementCount();
        long now = AgentIdentity.now();
        long interval = (now - startTime);
        snapshot.addCallGraph(title, elementCount, interval, graph, true);
    }

    /**
     * Cancel scheduled sampling execution.
     */
    void cancelScheduled() {
        if (debugEnabled) {
            log.debug(String.format(stringTable[22], this));
        }
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
        releaseTask();
    }

    /**
     * Release and clear the current sampler task.
     */
    private void releaseTask() {
        CallGraphBuilder task;
        task = currentTask.getAndSet(null);

        if (task != null) {
            if (debugEnabled) {
                log.debug(String.format(stringTable[23], this,
                        task));
            }

            task.clearSink();
        }

        // Release snapshot.        
        this.snapshot = null;
    }

    /**
     * Add tail meta data and submit final graph.
     * 
     * @param graph
     *            the finished call graph
     */
    void finishGraph(CallGraph graph) {
        if (log.isTraceEnabled()) {
            log.trace(String.format(stringTable[28],
                    this.toString()));
        }

        if (!graph.isDataTruncated()) {
            // mark the graph truncated if samples were dropped
            boolean dataTruncated = droppedCounter.get() > 0;
            graph.setDataTruncated(dataTruncated);
            if (dataTruncated) {
                graph.setDataTruncationMessage(truncationMessage);
            }
        }
        if (!excludedPackages.isEmpty()) {
            graph.setExcludedPackages(StringUtils.join(excludedPackages));
        }

        if (debugEnabled) {
            long runningTime = AgentIdentity.now() - startTime;
            log.debug(stringTable[30] + graph.getTotalElementCount() + stringTable[27]
                    + runningTime + stringTable[29]);
        }

        // fall back to the weak reference once the snapshot has been released
        SnapshotContext s = snapshot;
        if (s == null) {
            s = snapshotRef.get();
        }
        if (s != null) {
            s.submitCallGraph(graph);
        }
    }

    /**
     * Check if the passed call type is tracked in the graph.
     *
     * @param callType SDK call type
     * @return true if call type is neither POJO nor POCO
     */
    private boolean isTrackedType(CallType callType) {
        return (callType != CallType.POJO
                && callType != CallType.POCO);
    }

    /**
     * Check a frame against the call stack filter.
     * <p>
     * Packages of excluded classes are recorded.
     *
     * @param frame The current stack trace element.
     * @return true if the frame should be left out of the graph.
     */
    private boolean shouldCapture(StackTraceElement frame) {
        String className = frame.getClassName();
        if (config.isIncludedClass(className)) {
            return false;
        }

        String methodName = frame.getMethodName();
        if (config.isExcludedMethod(className, methodName)) {
            return false;
        }

        if (config.isExcludedClass(className)) {
            String p = StringUtils.getPackageName(className);
            excludedPackages.add(p);
            return true;
        }

        return className.startsWith(stringTable[4]);
    }

    /**
     * @return true if detail capture is enabled and the filter ignores {@code frame}.
     * 
     */
    private boolean matchesFilter(StackTraceElement frame, ReversedArray<StackTraceElement> stack, int i) {
        return SnapshotService4.detailEnabled && config.shouldIgnoreFrame(frame.getClassName(), stack, i);
    }

    /**
     * Check if a call node should be kept.
     *
     * @param sdkRef   SDK call reference
     * @param frame    monitor stack frame
     * @param stack the stack to search backwards through
     * @param pos      position in {@code stack} current frame is in
     * @return true if the call should be kept
     */
    boolean shouldKeepCall(ResolvedCall sdkRef, StackTraceElement frame, ReversedArray<StackTraceElement> stack, int pos) {
        CallType callType = sdkRef.getCallType();
        return isTrackedType(callType) || (!matchesFilter(frame, stack, pos) && !shouldCapture(frame));
    }

    /**
     * Resolve a {@code StackTraceElement} to the SDK variant using the static resolver.
     *
     * @param frame stack frame
     * @return resolved reference
     */
    ResolvedCall resolveCall(StackTraceElement frame) {
        return resolver.resolve(frame.getClassName(), frame.getMethodName(),
                frame.getFileName(), httpFlagF, httpFlagE);
    }

    private void recordDroppedSample() {

        if (0 == droppedCounter.get()) {
            if (1 == droppedCounter.incrementAndGet()) {
                log.debug(stringTable[24]);
            }
        }
        DetailProvider detailProvider = SnapshotService4.getDetailProvider();
        if (detailProvider != null) {
            detailProvider.incrementDroppedCallstackSamples();
        }
    }

    /**
     * Is the scheduled task done?
     * 
     * @return true if there is no scheduled task or it is done
     */
    boolean isScheduledDone() {
        return scheduledTask != null ? scheduledTask.isDone() : true;
    }

    boolean isClosed() {
        return closed;
    }

    /**
     * Is Call Stack Sampler enabled
     *
     * @return boolean - true if enabled
     */
    public boolean isEnabled() {
        return true;
    }

    public String describe() {
        final StringBuilder b = new StringBuilder(toString());

        // using a reference because sampler task can be cleared
        // while this is running.
        CallGraphBuilder task = currentTask.get();

        if (task != null) {
            b.append(stringTable[31]).append(task.toString());
            if (scheduledTask == null) {
                b.append(stringTable[33]);

                if (AgentFlags.controlFlag != 0) {
                    b.append(stringTable[32]);
                }
            }
        } else {
            b.append(stringTable[32]);
        }
        return b.toString();
    }

    public String toString() {
        return String.format(stringTable[0],
                super.toString(),
                snapshot != null ? snapshot.toString() : stringTable[1]);
    }

    private static final String[] stringTable = new String[34];

    static {
        int i = 0;
        outputDirName = decodeString(toXorChars(""));
        truncationMessage = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        stringTable[i++] = decodeString(toXorChars(""));
        log = Logger.getLogger(decodeString(toXorChars("")));
        traceLog = Logger.getLogger(decodeString(toXorChars("")));
        resolver = new CallResolver();
    }

    private static char[] toXorChars(String string) {
        char[] ret = string.toCharArray();
        if (ret.length == 1) {
            // encode single char strings
            ret[0] = (char) (ret[0] ^ 1);
        }
        return ret;
    }

    private static String decodeString(char[] xorChars) {
        for (int i = 0, end = xorChars.length; i < end; i++) {
            // using different masks based on position
            switch (i % 5) {
                case 0:
                    xorChars[i] = (char) (xorChars[i] ^ 0x25);
                    break;
                case 1:
                    xorChars[i] = (char) (xorChars[i] ^ 0x30);
                    break;
                case 2:
                    xorChars[i] = (char) (xorChars[i] ^ 0x4E);
                    break;
                case 3:
                    xorChars[i] = (char) (xorChars[i] ^ 0x1C);
                    break;
                default:
                    xorChars[i] = (char) (xorChars[i] ^ 0x01);
                    break;
            }
        }
        return new String(xorChars).intern(); //intern to avoid duplication if string is used again
    }

    // How well a sampler samples: its interval, the samples it took and the snapshots it dropped, by reason.
    public static class QualityTracker {
        public enum SnapshotDropReason {
            CALLGRAPH_GEN_LIMIT, SNAPSHOT_COUNT_TRACKER_LIMIT, SNAPSHOT_STOPPED
        }

        private final java.util.concurrent.atomic.AtomicLongArray drops =
                new java.util.concurrent.atomic.AtomicLongArray(SnapshotDropReason.values().length);
        private final java.util.concurrent.atomic.AtomicLong samples = new java.util.concurrent.atomic.AtomicLong();
        private volatile int intervalMs;
        private volatile boolean active;

        public void recordInterval(int intervalMs, boolean active) {
            this.intervalMs = intervalMs;
            this.active = active;
        }

        public void recordSample() {
            samples.incrementAndGet();
        }

        public void recordDrop(SnapshotDropReason reason) {
            drops.incrementAndGet(reason.ordinal());
        }

        public boolean hasDroppedSamples() {
            for (int i = 0; i < drops.length(); i++) {
                if (drops.get(i) > 0) {
                    return true;
                }
            }
            return false;
        }

        public void markInactive() {
            active = false;
        }

        public void reset() {
            samples.set(0);
            for (int i = 0; i < drops.length(); i++) {
                drops.set(i, 0);
            }
        }

        @Override
        public String toString() {
            return "interval=" + intervalMs + " active=" + active + " samples=" + samples.get() + " drops=" + drops;
        }
    }
}
