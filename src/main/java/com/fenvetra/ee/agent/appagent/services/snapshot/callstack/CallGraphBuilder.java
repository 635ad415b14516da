/*
 * Turns a stream of sampled thread stacks for one transaction into a CallGraph tree. The
 * constructor keeps the first sample as pending. A later run() builds the root from it and then
 * drains the queue, comparing each sample with the previous one: leading frames the two share stay
 * open, kept frames of the old stack past that shared prefix are closed with timings, and new
 * frames are appended along the last-child path. The graph, rootIndex, stackIndex, frameCount and
 * lastSample persist between runs. Once the queue is empty and the transaction has stopped or
 * markFinished was called, finishGraph closes every open element, can estimate block and wait
 * times, and hands the graph to the sampler.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.ExitCallHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.AgentComponent;
import com.fenvetra.ee.agent.util.AgentRegistry;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.AsyncCallRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ContentionInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;

public class CallGraphBuilder implements AgentRunnable, AgentComponent {

    private static final Logger log;
    /**
     * Incoming samples; run drains them with poll and clears them all if building throws.
     */
    private final BlockingQueue<CallStackSample> queue;
    /**
     * Its label and detail are compared with frame class and method names, and its type chooses
     * between root-at-index-0, matched-frame and one-before-matched-frame rooting.
     */
    private final RootNodeKey rootSpec;
    /**
     * Not final: clearSink sets it to null, so run reads it once into a local before use.
     */
    private CallStackSampler sink;
    /**
     * Decides the CPU flags set on each new graph and whether estimateBlockWait propagates times
     * at the end.
     */
    private final Snapshot.CpuTimeCapture cpuCapture;
    private final CallStackSink tracer;
    private CallGraph callGraph;
    /**
     * Index in the sample's stack view of the frame used as the graph root; matching always starts
     * one past it.
     */
    private int rootIndex;
    /**
     * First stack-view index not yet matched between the previous and current sample; frames from
     * here on are new or divergent.
     */
    private int stackIndex;
    /**
     * Number of graph elements on the open last-child path that belong to matched frames, counting
     * the root, so getElementAtDepth(frameCount - 1) is the deepest matched element.
     */
    private int frameCount;
    private CallStackSample lastSample = null;
    /**
     * Non-null means the next run must start a fresh graph from this sample.
     */
    private CallStackSample pendingSample;
    /**
     * While true, the first queued sample after a start is only matched and extended, without
     * closing divergent frames.
     */
    private boolean firstSample = true;
    /**
     * Element that got an open contention record from a blocked sample; it is closed when the next
     * sample arrives.
     */
    private CallElement lastLockElement;
    /**
     * Volatile because markFinished sets it while run reads it in shouldAbort and
     * processQueuedSamples.
     */
    private volatile boolean finished = false;
    /**
     * Read once at construction, so debug output here does not follow later logger level changes.
     */
    private final boolean debugEnabled = log.isDebugEnabled();
    /**
     * Weak, so this builder does not keep the transaction reachable; a cleared reference makes
     * shouldAbort return true.
     */
    private final WeakReference<TransactionContext2> monitorRef;
    /**
     * Decoded once at class initialisation; entries are picked by index as log format strings and
     * trace labels.
     */
    private static final String[] messages = {
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    static {
        log = Logger.getLogger(CallGraphBuilder.decode(CallGraphBuilder.toChars("")));
    }

    /**
     * Only stores the first sample; no graph exists until a run finds at least one more sample
     * queued. The builder also registers itself with AgentRegistry.
     */
    public CallGraphBuilder(BlockingQueue<CallStackSample> queue, CallStackSample sample, RootNodeKey rootKey, Snapshot.CpuTimeCapture cpuMode, CallStackSampler sink, CallStackSink tracer, WeakReference<TransactionContext2> monitorRef) {
        if (this.debugEnabled) {
            log.debug(String.format(messages[0], this, sink));
        }
        this.queue = queue;
        this.pendingSample = sample;
        this.rootSpec = rootKey;
        this.sink = sink;
        this.cpuCapture = cpuMode;
        this.tracer = tracer;
        this.monitorRef = monitorRef;
        AgentRegistry.getInstance().register(this);
    }

    /**
     * Each call does one increment of work: it may start the graph, drain the queue, flush an
     * oversized graph, or finish the graph.
     */
    public void run() {
        if (log.isTraceEnabled()) {
            log.trace(String.format(messages[27], (Object)this.toString()));
        }
        // local copy, the field may be cleared concurrently
        CallStackSampler sink = this.sink;
        // This return comes before the try block, so tracer.endRun is not called for a cleared or
        // closed sink.
        if (sink == null || sink.isClosed()) {
            return;
        }
        try {
            if (this.pendingSample != null) {
                // If only the first sample ever arrived and the transaction is already over,
                // scheduling is cancelled without building any graph.
                if (this.queue.isEmpty() && this.shouldAbort()) {
                    log.warn(String.format(messages[24], this));
                    sink.cancelScheduled();
                    return;
                }
                // With nothing queued yet, the pending sample is kept and the start is retried on
                // a later run.
                if (CollectionUtils.count(this.queue) == 0) {
                    if (this.debugEnabled) {
                        log.debug(String.format(messages[28], this));
                    }
                    return;
                }
                this.startGraph(sink);
            }
            // True means a sample arrived out of order and restart replaced the pending sample;
            // the rest of the queue waits for the next run.
            if (this.processQueuedSamples(sink)) {
                if (this.debugEnabled) {
                    log.debug(String.format(messages[22], this));
                }
                return;
            }
            // isPendingFlush always returns false, so only the element count can trigger this
            // intermediate submit.
            if (this.hasTooManyElements() || this.isPendingFlush()) {
                if (this.debugEnabled) {
                    log.debug(String.format(messages[25], this));
                }
                sink.submitGraph(this.callGraph);
            }
            // Finishing waits until the queue is drained, so samples taken before the stop still
            // reach the graph.
            if (this.queue.isEmpty() && this.shouldAbort()) {
                if (this.debugEnabled) {
                    log.debug(String.format(messages[26], this));
                }
                this.finishGraph(sink);
                sink.cancelScheduled();
            }
        }
        catch (Throwable e) {
            log.warn(String.format(messages[23], this, this.queue.size()), e);
            this.tracer.recordError(e);
            sink.submitGraph(this.callGraph);
            this.queue.clear();
        }
        finally {
            // Runs after every call that passed the sink check, including the early returns inside
            // the try.
            this.tracer.endRun();
        }
    }

    /**
     * Returns true when finished is set, when the transaction has been collected, or when it
     * reports it is no longer running; the last two cases are logged as warnings.
     */
    private boolean shouldAbort() {
        if (this.finished) {
            return true;
        }
        TransactionContext2 transaction = (TransactionContext2)this.monitorRef.get();
        if (transaction == null) {
            log.warn(String.format(messages[48], this));
            return true;
        }
        if (!transaction.isRunning()) {
            log.warn(String.format(messages[49], this, transaction));
            return true;
        }
        return false;
    }

    /**
     * Creates the graph and root from pendingSample, then hangs the kept frames above the root
     * under it as a chain. Example: NONE gives no CPU time, BLOCK_WAIT_CPU gives CPU plus extended
     * CPU time.
     */
    private void startGraph(CallStackSampler sink) {
        if (log.isTraceEnabled()) {
            log.trace(String.format(messages[31], (Object)this.toString()));
        }
        this.tracer.traceSample(messages[30], this.pendingSample);
        this.callGraph = new CallGraph();
        this.callGraph.setCpuTimeEnabled(this.cpuCapture != Snapshot.CpuTimeCapture.NONE);
        this.callGraph.setExtendedCpuTimeEnabled(this.cpuCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU);
        this.setRootElement(this.pendingSample, sink);
        // The root alone is on the open path, so new frames are attached to depth 0 and scanning
        // starts right after rootIndex.
        this.frameCount = 1;
        this.stackIndex = this.rootIndex + 1;
        this.addUnmatchedFrames(this.pendingSample, sink);
        this.tracer.traceGraph(this.callGraph, this.cpuCapture);
        this.lastSample = this.pendingSample;
        this.pendingSample = null;
        if (this.debugEnabled) {
            log.debug(String.format(messages[29], this));
        }
    }

    /**
     * For type ROOT the root is index 0; otherwise it is the first frame equal to rootSpec. If no
     * frame matches, the IllegalStateException reaches the catch block in run.
     */
    private void setRootElement(CallStackSample sample, CallStackSampler sampler) {
        boolean nodeFound = false;
        int idx = 0;
        block5: {
            if (this.getRootNodeType() == RootNodeType.ROOT) {
                nodeFound = true;
                if (!RuntimeFlags.altControlFlow) {
                    break block5;
                }
            }
            int frameIndex = 0;
            while (frameIndex < sample.getStackView().size()) {
                if (this.isRootFrame((StackTraceElement)sample.getStackView().get(frameIndex))) {
                    nodeFound = true;
                    idx = frameIndex;
                    if (!RuntimeFlags.altControlFlow) {
                        break;
                    }
                }
                ++frameIndex;
                if (RuntimeFlags.altControlFlow) {
                    break;
                }
            }
        }
        if (nodeFound) {
            // For INTERCEPTOR the root moves one frame earlier. Example: a match at index 3 gives
            // rootIndex 2.
            this.rootIndex = this.adjustRootIndex(idx);
            StackTraceElement stackTraceElement = (StackTraceElement)sample.getStackView().get(this.rootIndex);
            this.callGraph.setRoot(this.createElement((StackTraceElement)stackTraceElement, sampler.resolveCall(stackTraceElement)));
            // The root's start, block, wait and CPU values come from the first sample;
            // setRootTimes later subtracts them from the values of a later sample.
            this.callGraph.getRoot().setStartTimeInMilliSecs(sample.getThreadId());
            this.callGraph.getRoot().setBlockTime(sample.getBlockedTime());
            this.callGraph.getRoot().setWaitTime(sample.getWaitedTime());
            this.callGraph.getRoot().setCpuTime(sample.getCpuTime());
            this.tracer.traceRoot((StackTraceElement)stackTraceElement, this.rootIndex);
            if (!RuntimeFlags.altControlFlow) return;
        }
        throw new IllegalStateException(this.rootSpec + messages[39] + sample.getStackView());
    }

    private int adjustRootIndex(int rootIndex) {
        if (this.getRootNodeType() == RootNodeType.INTERCEPTOR) {
            return rootIndex - 1;
        }
        return rootIndex;
    }

    /**
     * Polls until the queue is empty and returns false, or returns true as soon as restart was
     * triggered.
     */
    private boolean processQueuedSamples(CallStackSampler sampler) {
        if (log.isTraceEnabled()) {
            log.trace(String.format(messages[37], (Object)this.toString()));
        }
        do {
            if (this.queue.isEmpty() && this.finished) {
                return false;
            }
            CallStackSample sample = this.queue.poll();
            if (sample == null && !RuntimeFlags.altControlFlow) {
                return false;
            }
            // Samples must not go backwards in their getThreadId value, which serves as the
            // timestamp. Example: after 500, 480 triggers restart, while 500 and 520 are merged.
            if (this.lastSample == null || this.lastSample.getThreadId() <= sample.getThreadId()) {
                this.tracer.traceSample(messages[35], sample);
                // The previous sample was blocked, so its open contention is closed at the new
                // sample's time before the path changes.
                if (this.lastSample.getLockName() != null && this.lastLockElement != null) {
                    this.closeContention(this.lastLockElement, sample.getThreadId());
                    this.lastLockElement = null;
                }
                this.matchCommonFrames(this.lastSample, sample, sampler);
                if (!this.firstSample) {
                    this.addDivergentFrames(this.lastSample, sample, sampler);
                }
                this.tracer.traceGraph(this.callGraph, this.cpuCapture);
                this.addUnmatchedFrames(sample, sampler);
                this.tracer.traceGraph(this.callGraph, this.cpuCapture);
                this.lastSample = sample;
                if (this.firstSample) {
                    this.firstSample = false;
                }
            } else {
                if (this.debugEnabled) {
                    log.debug(String.format(messages[36], this, sample.getThreadId(), this.lastSample.getThreadId()));
                }
                this.restart(sample);
                return true;
            }
        } while (!RuntimeFlags.altControlFlow);
        return false;
    }

    /**
     * Drops the current graph, after flattening it and releasing its elements, and makes newSample
     * the pending sample so the next run starts a new graph from it.
     */
    void restart(CallStackSample newSample) {
        if (this.debugEnabled) {
            log.debug(String.format(messages[40], this));
        }
        if (this.callGraph != null && this.callGraph.getRoot() != null) {
            this.flattenGraph();
        }
        this.callGraph = null;
        this.rootIndex = 0;
        this.stackIndex = 0;
        this.frameCount = 0;
        this.lastSample = null;
        this.pendingSample = newSample;
        this.firstSample = true;
        this.lastLockElement = null;
        this.tracer.traceStep(messages[41]);
    }

    /**
     * Uses an explicit stack rather than recursion, so deep graphs cannot overflow the thread
     * stack. Children are pushed before the parent is released.
     */
    void flattenGraph() {
        CallElement element;
        Stack<CallElement> stack = new Stack<CallElement>();
        stack.push(this.callGraph.getRoot());
        while (!stack.isEmpty()) {
            element = (CallElement)stack.pop();
            element.flatten();
            for (CallElement child : element.getChildren()) {
                stack.push(child);
                if (!RuntimeFlags.altControlFlow) continue;
                break;
            }
            AsyncCallRegistry.release(element);
            if (!RuntimeFlags.altControlFlow) continue;
            break;
        }
    }

    /**
     * Walks both stacks from rootIndex + 1 while class and method agree and stops at the first
     * difference, leaving stackIndex there. Example: [R,A,B,C] then [R,A,B,D] with all frames kept
     * ends with stackIndex 3 and frameCount 3.
     */
    private void matchCommonFrames(CallStackSample oldSample, CallStackSample newSample, CallStackSampler sampler) {
        this.tracer.traceStep(messages[1]);
        this.stackIndex = 0;
        this.frameCount = 1;
        ReversedArray oldStack = oldSample.getStackView();
        ReversedArray newStack = newSample.getStackView();
        this.stackIndex = this.rootIndex + 1;
        while (this.stackIndex < oldStack.size() && this.stackIndex < newStack.size()) {
            StackTraceElement oldElement = (StackTraceElement)oldStack.get(this.stackIndex);
            StackTraceElement newElement = (StackTraceElement)newStack.get(this.stackIndex);
            if (!this.sameMethod(oldElement, newElement)) {
                this.tracer.traceFrame(messages[2], newElement);
                if (!RuntimeFlags.altControlFlow) {
                    break;
                }
            }
            ResolvedCall resolvedCall = sampler.resolveCall(oldElement);
            // Only frames the sampler keeps, or that carry a loop count, have graph elements, so
            // only they advance frameCount.
            if (sampler.shouldKeepCall(resolvedCall, oldElement, oldStack, this.stackIndex) || oldSample.hasCount(oldElement.getClassName(), oldElement.getMethodName())) {
                ++this.frameCount;
            }
            // Each resolved call is released once the frame has been examined, in every branch.
            HotspotRegistry.release(resolvedCall);
            // Loop counts of a frame that is still open move from the old sample to the new one,
            // so they survive until that frame closes.
            if (oldSample.hasCount(oldElement.getClassName(), oldElement.getMethodName())) {
                int count = oldSample.removeCount(oldElement.getClassName(), oldElement.getMethodName());
                if (count > 0) {
                    newSample.addCount(oldElement.getClassName(), oldElement.getMethodName(), count);
                }
            }
            ++this.stackIndex;
            if (!RuntimeFlags.altControlFlow) continue;
            break;
        }
        this.tracer.traceMatch(this.stackIndex, this.frameCount);
    }

    /**
     * Closes the old sample's kept frames beyond the matched prefix, starting at the element at
     * depth frameCount and following last children. Continuing the example, C at depth 3 is closed
     * using the new sample's values.
     */
    private void addDivergentFrames(CallStackSample oldSample, CallStackSample newSample, CallStackSampler sampler) {
        this.tracer.traceStep(messages[34]);
        ReversedArray stack = oldSample.getStackView();
        this.tracer.traceCondition(messages[33], this.stackIndex < stack.size());
        if (this.stackIndex < stack.size()) {
            CallElement toMerge = this.getElementAtDepth(this.frameCount);
            int index = this.stackIndex;
            while (index < stack.size()) {
                if (toMerge == null && !RuntimeFlags.altControlFlow) break;
                StackTraceElement element = (StackTraceElement)stack.get(index);
                ResolvedCall resolvedCall = sampler.resolveCall(element);
                // Frames without an element are passed over without moving toMerge, keeping the
                // graph walk in step with the kept frames.
                if (sampler.shouldKeepCall(resolvedCall, element, stack, index) || oldSample.hasCount(element.getClassName(), element.getMethodName())) {
                    this.tracer.traceElement(messages[32], toMerge);
                    this.setRootTimes(newSample, toMerge);
                    toMerge.flatten();
                    if (oldSample.hasCount(element.getClassName(), element.getMethodName())) {
                        int count = oldSample.removeCount(element.getClassName(), element.getMethodName());
                        if (count > 0) {
                            // A loop count left on the old sample is written onto the closing
                            // element as a loop marker.
                            toMerge.setLoop(true);
                            toMerge.setLoopCount(count);
                        }
                    }
                    this.closeContention(toMerge, newSample.getThreadId());
                    toMerge.setClosed();
                    // When the chain of last children runs out, toMerge becomes null and the loop
                    // stops on the next pass.
                    toMerge = toMerge.getLastChild();
                    if (RuntimeFlags.altControlFlow) {
                        this.tracer.traceFrame(messages[5], element);
                    }
                } else {
                    this.tracer.traceFrame(messages[5], element);
                }
                HotspotRegistry.release(resolvedCall);
                ++index;
                if (!RuntimeFlags.altControlFlow) continue;
                break;
            }
        }
    }

    /**
     * Attaches each kept frame from stackIndex onward as a chain of last children under the
     * deepest matched element. Continuing the example, D becomes a child of B. It then attaches
     * lock, exit-call and endpoint data to the deepest element.
     */
    private void addUnmatchedFrames(CallStackSample sample, CallStackSampler sampler) {
        this.tracer.traceStep(messages[11]);
        ReversedArray newStack = sample.getStackView();
        this.tracer.traceCondition(messages[10], this.stackIndex < newStack.size());
        // With frameCount 1 this is the root; it is null when the last-child path is shorter than
        // frameCount - 1.
        CallElement lastElement = this.getElementAtDepth(this.frameCount - 1);
        if (lastElement != null && this.stackIndex < newStack.size()) {
            int index = this.stackIndex;
            do {
                if (index >= newStack.size()) {
                    break;
                }
                StackTraceElement element = (StackTraceElement)newStack.get(index);
                ResolvedCall resolvedCall = sampler.resolveCall(element);
                if (sampler.shouldKeepCall(resolvedCall, element, newStack, index) || sample.hasCount(element.getClassName(), element.getMethodName())) {
                    CallElement child = this.createElement(element, resolvedCall);
                    // New elements take start, block, wait and CPU values from this sample, and
                    // setRootTimes later turns them into deltas.
                    child.setStartTimeInMilliSecs(sample.getThreadId());
                    child.setBlockTime(sample.getBlockedTime());
                    child.setWaitTime(sample.getWaitedTime());
                    child.setCpuTime(sample.getCpuTime());
                    lastElement.addChild(child);
                    this.tracer.traceChild(lastElement, child);
                    lastElement = child;
                    if (RuntimeFlags.altControlFlow) {
                        HotspotRegistry.release(resolvedCall);
                        this.tracer.traceFrame(messages[5], element);
                    }
                } else {
                    HotspotRegistry.release(resolvedCall);
                    this.tracer.traceFrame(messages[5], element);
                }
                ++index;
            } while (!RuntimeFlags.altControlFlow);
        }
        // no parent element found: dump both stacks and the current graph path
        if (lastElement == null && log.isDebugEnabled()) {
            log.warn(messages[3]);
            for (int i = 0; sample != null && i < sample.getStackView().size(); ++i) {
                StackTraceElement frame = (StackTraceElement)sample.getStackView().get(i);
                if (frame != null) {
                    log.warn(frame.toString());
                }
                if (!RuntimeFlags.altControlFlow) continue;
                break;
            }
            log.warn(messages[7]);
            for (int i = 0; this.lastSample != null && i < this.lastSample.getStackView().size(); ++i) {
                StackTraceElement frame = (StackTraceElement)this.lastSample.getStackView().get(i);
                if (frame != null) {
                    log.warn(frame.toString());
                }
                if (!RuntimeFlags.altControlFlow) continue;
                break;
            }
            log.warn(messages[6]);
            if (this.callGraph != null) {
                CallElement element = this.callGraph.getRoot();
                while (element != null) {
                    log.warn(element.toString());
                    element = element.getLastChild();
                    if (RuntimeFlags.altControlFlow) {
                        break;
                    }
                }
            }
            log.warn(messages[8] + this.frameCount + messages[4] + this.stackIndex + messages[9]);
            return;
        }
        if (lastElement == null) {
            return;
        }
        // The contention record uses the last frame of the stack view and is remembered in
        // lastLockElement so the next sample can close it.
        if (sample.isBlocked()) {
            this.lastLockElement = lastElement;
            int pos = sample.getStackView().size() - 1;
            if (pos >= 0) {
                this.addContentionInfo(lastElement, sample.getLockOwnerName(), sample.getLockName(), sample.getThreadId(), ((StackTraceElement)sample.getStackView().get(pos)).getClassName(), ((StackTraceElement)sample.getStackView().get(pos)).getMethodName(), ((StackTraceElement)sample.getStackView().get(pos)).getLineNumber());
            }
        }
        // The exit call is marked as captured and added to the graph. Nested async calls are
        // attached to the same element, not to their own frames.
        if (sample.getExitCall() != null) {
            SnapshotExitCall exitCall = sample.getExitCall();
            ExitCallHelper.markCaptured(exitCall, true);
            exitCall.setAddedToCG(true);
            exitCall.setCallingMethod(lastElement.getClassName() + "" + lastElement.getMethodName() + "" + lastElement.getLineNumber());
            lastElement.addExitCall(exitCall);
            this.tracer.traceExitCall(lastElement, sample.getExitCall());
            if (exitCall.hasNestedAsyncCalls()) {
                int index = 0;
                while (index < exitCall.getNestedAsyncCalls().size()) {
                    SnapshotExitCall nestedCall = (SnapshotExitCall)exitCall.getNestedAsyncCalls().get(index);
                    lastElement.addExitCall(nestedCall);
                    this.tracer.traceExitCall(lastElement, nestedCall);
                    ++index;
                    if (!RuntimeFlags.altControlFlow) continue;
                    break;
                }
            }
        }
        if (sample.hasStartTime()) {
            lastElement.addServiceEndPointId(sample.getStartTime());
        }
    }

    /**
     * A null element is ignored. The sample's getThreadId value passed in becomes the contention
     * start, which closeContention and computeBlockTime subtract from.
     */
    private void addContentionInfo(CallElement element, String lockOwner, String lockName, long threadId, String className, String methodName, int lineNumber) {
        if (element == null) {
            return;
        }
        if (this.debugEnabled) {
            log.debug(messages[46] + lockName + messages[45] + lockOwner + messages[47] + threadId);
        }
        ContentionInfo contentionInfo = new ContentionInfo();
        contentionInfo.setLockName(lockName);
        contentionInfo.setThreadOwner(lockOwner);
        contentionInfo.setStartTime(threadId);
        contentionInfo.setClassName(className);
        contentionInfo.setMethodName(methodName);
        contentionInfo.setLineNumber(lineNumber);
        element.addBlockingInfo(contentionInfo);
    }

    // closes the still open contentions, newest first
    private void closeContention(CallElement element, long endThreadId) {
        if (!element.hasContentionInfo()) {
            return;
        }
        ArrayList contentions = element.getLockList();
        if (contentions.size() <= 0) {
            return;
        }
        int cIdx = 1;
        while (cIdx <= contentions.size()) {
            ContentionInfo cInfo = (ContentionInfo)contentions.get(contentions.size() - cIdx);
            if (cInfo.getEndTime() >= 0L) break;
            if (cIdx > 1) {
                log.warn(messages[42] + cInfo.getLockName() + messages[44] + cInfo.getStartTime());
            }
            if (this.debugEnabled) {
                log.debug(String.format(messages[43], cInfo.getLockName(), cInfo.getThreadOwner(), endThreadId - cInfo.getStartTime()));
            }
            cInfo.setEndTime(endThreadId);
            ++cIdx;
            if (!RuntimeFlags.altControlFlow) continue;
            break;
        }
    }

    /**
     * Used when finishing: with oldSample and newSample both set to the last sample, every open
     * element below the root is closed against it, then the root itself.
     */
    private void buildSingleGraph(CallStackSample sample, CallStackSampler sampler) {
        this.tracer.traceStep(messages[19]);
        this.frameCount = 1;
        this.stackIndex = this.rootIndex + 1;
        this.addDivergentFrames(sample, sample, sampler);
        CallElement root = this.callGraph.getRoot();
        this.setRootTimes(sample, root);
        root.flatten();
        root.setClosed();
    }

    /**
     * Total time is the sample value minus the element's start. Block, wait and CPU are
     * differences too, and each becomes 0 when it is negative or larger than the total. Example:
     * start 1000 and sample 1250 give 250; a CPU difference of 300 becomes 0.
     */
    private void setRootTimes(CallStackSample sample, CallElement element) {
        int totalTimeMilliSec = this.clampDuration(sample.getThreadId(), element.getStartTimeInMilliSecs(), Integer.MAX_VALUE);
        element.setTimeSpentInMilliSec(totalTimeMilliSec);
        element.setBlockTime(this.clampDuration(sample.getBlockedTime(), element.getBlockTime(), totalTimeMilliSec));
        element.setWaitTime(this.clampDuration(sample.getWaitedTime(), element.getWaitTime(), totalTimeMilliSec));
        element.setCpuTime(this.clampDuration(sample.getCpuTime(), element.getCpuTime(), totalTimeMilliSec));
        this.closeContention(element, sample.getThreadId());
    }

    /**
     * Sums end minus start over every contention and stores the sum as block time, so all
     * contentions must be closed by this point.
     */
    private long computeBlockTime(CallElement element) {
        long time = 0L;
        ArrayList contentions = element.getLockList();
        if (contentions != null) {
            int index = 0;
            while (index < contentions.size()) {
                ContentionInfo cInfo = (ContentionInfo)contentions.get(index);
                time += cInfo.getEndTime() - cInfo.getStartTime();
                ++index;
                if (!RuntimeFlags.altControlFlow) continue;
                break;
            }
        }
        element.setBlockTime(time);
        return time;
    }

    /**
     * Self time is time spent minus only the last child's time; CPU and block time are then
     * subtracted. Example: 100 spent, last child 40, CPU 20 and block 10 give 30. The result is
     * kept only for elements CallStackRules.isMethodExcluded reports and only when positive;
     * otherwise it is 0.
     */
    private long computeWaitTime(CallElement element) {
        long waitTime;
        long timeSpent = element.getLastChild() == null ? (long)element.getTimeSpentInMilliSec() : (long)(element.getTimeSpentInMilliSec() - element.getLastChild().getTimeSpentInMilliSec());
        long waitcpu = timeSpent - element.getCpuTime();
        if (CallStackRules.isMethodExcluded(element.getClassName(), element.getMethodName()) && (waitTime = waitcpu - element.getBlockTime()) > 0L) {
            return waitTime;
        }
        return 0L;
    }

    /**
     * A difference outside 0 to endTime becomes 0 rather than being capped, so the int cast cannot
     * overflow. Example: 50 minus 80 gives 0.
     */
    private int clampDuration(long threadId, long startTime, int endTime) {
        long timeSpent = threadId - startTime;
        if (timeSpent > (long)endTime || timeSpent < 0L) {
            timeSpent = 0L;
        }
        return (int)timeSpent;
    }

    private RootNodeType getRootNodeType() {
        return this.rootSpec.getType();
    }

    /**
     * totalElementCount is raised by createElement, so it counts every element created, including
     * released ones.
     */
    private boolean hasTooManyElements() {
        return this.callGraph.getTotalElementCount() > SnapshotService4.captureMaxLength;
    }

    private boolean isPendingFlush() {
        return false;
    }

    /**
     * Every element is created here, so the total count stays accurate. Elements come from
     * AsyncCallRegistry and are returned to it in flattenGraph.
     */
    private CallElement createElement(StackTraceElement stackTraceElement, ResolvedCall resolvedCall) {
        this.callGraph.setTotalElementCount(this.callGraph.getTotalElementCount() + 1);
        CallElement element = AsyncCallRegistry.newElement();
        element.setResolvedCall(resolvedCall);
        element.setClassName(stackTraceElement.getClassName());
        element.setMethodName(stackTraceElement.getMethodName());
        element.setLineNumber(stackTraceElement.getLineNumber());
        return element;
    }

    // follows the last child depth times from the root
    private CallElement getElementAtDepth(int depth) {
        CallElement element = this.callGraph.getRoot();
        int index = 0;
        while (index < depth) {
            element = element.getLastChild();
            if (element == null && !RuntimeFlags.altControlFlow) break;
            ++index;
            if (!RuntimeFlags.altControlFlow) continue;
            break;
        }
        return element;
    }

    /**
     * Order matters: all elements and contentions must be closed before estimateBlockWait sums
     * them, and the sampler gets the graph only afterwards.
     */
    private void finishGraph(CallStackSampler sampler) {
        if (this.debugEnabled) {
            log.debug(String.format(messages[18], this, sampler));
        }
        this.tracer.traceGraph(this.callGraph, this.cpuCapture);
        this.buildSingleGraph(this.lastSample, sampler);
        this.tracer.traceGraph(this.callGraph, this.cpuCapture);
        this.estimateBlockWait();
        if (this.debugEnabled) {
            this.logGraph(this.callGraph);
        }
        this.tracer.traceFinished();
        sampler.finishGraph(this.callGraph);
    }

    /**
     * Propagation runs only in ESTIMATE_BLOCK_WAIT mode; other modes keep the block and wait
     * values measured from samples.
     */
    private void estimateBlockWait() {
        if (this.cpuCapture == Snapshot.CpuTimeCapture.ESTIMATE_BLOCK_WAIT) {
            this.propagateTimes(this.callGraph.getRoot());
        }
    }

    /**
     * Post-order recursion: children are finished first, then each element gets its own computed
     * block and wait time plus the sums of its children's. Recursion depth equals graph depth.
     */
    protected void propagateTimes(CallElement element) {
        long sumOfChildrenWaitTime = 0L;
        long sumOfChildrenBlockTime = 0L;
        CallElement[] children = element.getChildren();
        int childCount = children.length;
        int index = 0;
        while (index < childCount) {
            CallElement childElement = children[index];
            this.propagateTimes(childElement);
            sumOfChildrenWaitTime += childElement.getWaitTime();
            sumOfChildrenBlockTime += childElement.getBlockTime();
            ++index;
            if (!RuntimeFlags.altControlFlow) continue;
            break;
        }
        long currentBlockTime = sumOfChildrenBlockTime + this.computeBlockTime(element);
        long currentWaitTime = sumOfChildrenWaitTime + this.computeWaitTime(element);
        element.setWaitTime(currentWaitTime);
        element.setBlockTime(currentBlockTime);
    }

    private void logGraph(CallGraph callGraph) {
        this.logElement(callGraph.getRoot(), 0);
    }

    /**
     * Debug dump, one line per element indented by depth, showing the time for closed elements,
     * followed by its exit calls.
     */
    private void logElement(CallElement element, int depth) {
        log.debug(this.indent(depth) + "" + depth + "" + element.getClassName() + "" + element.getMethodName() + "" + (element.isClosed() ? element.getTimeSpentInMilliSec() + messages[16] : messages[14]));
        if (element.getExitCalls() != null) {
            int index = 0;
            while (index < element.getExitCalls().length) {
                log.debug(this.indent(depth) + "" + depth + "" + messages[15] + element.getExitCalls()[index].toString());
                ++index;
                if (!RuntimeFlags.altControlFlow) continue;
                break;
            }
            if (RuntimeFlags.altControlFlow) {
                log.debug(messages[17]);
            }
        } else {
            log.debug(messages[17]);
        }
        for (CallElement cur : (List<CallElement>)(List)element.getChildrenListForDebug()) {
            this.logElement(cur, depth + 1);
            if (!RuntimeFlags.altControlFlow) continue;
            break;
        }
    }

    private String indent(int depth) {
        String indentStr = "";
        int index = 0;
        while (index < depth) {
            indentStr = indentStr + "\t";
            ++index;
            if (!RuntimeFlags.altControlFlow) continue;
            break;
        }
        return indentStr;
    }

    /**
     * The graph is not finished here; a later run finishes it once the queue is empty.
     */
    void markFinished() {
        if (this.debugEnabled) {
            log.debug(String.format(messages[12], this));
        }
        this.finished = true;
    }

    /**
     * Line numbers are ignored, so a frame that moved to another line of the same method stays
     * open as the same element.
     */
    boolean sameMethod(StackTraceElement oldElement, StackTraceElement newElement) {
        return oldElement.getClassName().equals(newElement.getClassName()) && oldElement.getMethodName().equals(newElement.getMethodName());
    }

    boolean isRootFrame(StackTraceElement stackFrame) {
        return stackFrame.getClassName().equals(this.rootSpec.getLabel()) && stackFrame.getMethodName().equals(this.rootSpec.getDetail());
    }

    /**
     * After this, run returns at once and describe reports that no sink is set.
     */
    void clearSink() {
        this.sink = null;
    }

    public boolean isActive() {
        return true;
    }

    public String describe() {
        if (this.sink != null) {
            return String.format(messages[20], this.sink.toString());
        }
        return messages[21];
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(messages[13]);
        builder.append(super.toString());
        return builder.toString();
    }

    /**
     * A one-character string is XORed with 0x4A here; longer strings are returned unchanged for
     * decode. toCharArray returns a new array, so changing it in place is local to this call.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            char[] cArray = chars;
            cArray[0] = (char)(cArray[0] ^ 0x4A);
        }
        return chars;
    }

    // XORs each char with a key chosen by its position modulo 5
    private static String decode(char[] chars) {
        // Positions where index % 5 equals 4 keep the default key 74. The result is interned, so
        // equal messages share one instance.
        char[] cArray = chars;
        int n = cArray.length;
        int index = 0;
        while (index < n) {
            char[] cArray2 = cArray;
            int n2 = index;
            char c = cArray2[n2];
            int n3 = index % 5;
            int n4 = 74;
            switch (n3) {
                case 0: {
                    n4 = 109;
                    break;
                }
                case 1: {
                    n4 = 126;
                    break;
                }
                case 2: {
                    n4 = 99;
                    break;
                }
                case 3: {
                    n4 = 90;
                    break;
                }
            }
            cArray2[n2] = (char)(c ^ n4);
            ++index;
        }
        return new String(cArray).intern();
    }
}
