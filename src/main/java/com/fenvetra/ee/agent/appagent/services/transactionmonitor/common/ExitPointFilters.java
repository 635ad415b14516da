/*
 * Per-thread store of one request's snapshot data. Exit calls live in a list and in an index by
 * type string and exit point name, kept in a one-element map array; the add, remove and clear
 * methods keep both in step under the instance lock. The transaction slot doubles as the current
 * node, and setTransaction also appends it to the node list, whose size is the reported depth. The
 * capturing flag gates logEvent. reset leaves the thread, name, capturing and sampled flags, retry
 * count, snapshot entries, dynamic properties and backend recorder as they were.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DataCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggedError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.StoredException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The snapshot data a request gathers on one thread: its call nodes, its exit calls (also by type and name), call
 * counts and timings, segments, call graph, properties and the errors attached to it.
 */
public class ExitPointFilters implements TransactionSnapshotContext {

    private Thread thread;
    private TransactionNode transaction;
    private List<TransactionNode> transactions = new ArrayList<TransactionNode>();
    private final List<SnapshotExitCall> exitCalls = new ArrayList<SnapshotExitCall>();
    /**
     * A one-element array, so getExitCallMaps hands out the array holding the index; only slot 0
     * is ever read or written here.
     */
    @SuppressWarnings("unchecked")
    private final Map<String, Map<String, SnapshotExitCall>>[] exitCallMaps = new Map[] {
            new HashMap<String, Map<String, SnapshotExitCall>>() };
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private final Map<String, int[][]> callCounts = new HashMap<String, int[][]>();
    private final Map<String, Map<String, CallTimingData>> callTimings = new HashMap<String, Map<String, CallTimingData>>();
    private final Map<String, Object> data = new HashMap<String, Object>();
    private List<TransactionSegment> segments = new ArrayList<TransactionSegment>();
    private ActiveExitCall callGraph;
    private List<DynamicPropertyEntity> dynamicProperties;
    private ErrorInfo snapshotInfo;
    private String name;
    private Object[] arguments;
    private int errorCount;
    private int retryCount;
    private boolean capturing;
    private boolean sampled;
    private boolean running;
    private boolean finished;
    /**
     * Starts as the shared DataCollector.instance; createBackendRecorder swaps in a store-owned
     * collector.
     */
    private DataCollector backendRecorder = DataCollector.instance;

    public ExitPointFilters(Thread thread) {
        this.thread = thread;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public int getDepth2() {
        return getDepth();
    }

    /**
     * Takes the newest exit call when last is true and the oldest otherwise, dropping it from the
     * index too; returns null on an empty list.
     */
    public synchronized SnapshotExitCall removeExitCallAt(boolean last) {
        if (exitCalls.isEmpty()) {
            return null;
        }
        SnapshotExitCall exitCall = exitCalls.remove(last ? exitCalls.size() - 1 : 0);
        unindex(exitCall);
        return exitCall;
    }

    /**
     * Returns the given logger error info unchanged, typed as the transaction monitor's ErrorInfo
     * that it is assignable to.
     */
    public ErrorInfo getErrorInfo(com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorInfo errorInfo) {
        return errorInfo;
    }

    public void setTransaction(TransactionNode transaction) {
        this.transaction = transaction;
        // The contains check keeps a node from being listed twice, so depth counts distinct nodes.
        if (transaction != null && !transactions.contains(transaction)) {
            transactions.add(transaction);
        }
    }

    public TransactionNode getTransaction() {
        return transaction;
    }

    /**
     * The exit call node in progress: the one slot that one exit call base names the transaction, another the current
     * node. Only the base that names it the transaction keeps its nodes in the transaction's list.
     */
    public TransactionNode getCurrentNode() {
        return getTransaction();
    }

    public void setCurrentNode(TransactionNode currentNode) {
        this.transaction = currentNode;
    }

    public void setSnapshotInfo(ErrorInfo snapshotInfo) {
        this.snapshotInfo = snapshotInfo;
        // Every non-null call adds one error, even when the same info is set again.
        if (snapshotInfo != null) {
            errorCount++;
        }
    }

    public void associateSnapshot(TransactionNode transaction, ErrorInfo snapshotInfo) {
        // A null info is still passed to the node but is not counted as an error.
        transaction.setSubtype(snapshotInfo);
        setSnapshotInfo(snapshotInfo);
    }

    public void removeTransaction(TransactionNode transaction) {
        transactions.remove(transaction);
        // Identity check: the current slot is cleared only when it holds this very node.
        if (this.transaction == transaction) {
            this.transaction = null;
        }
    }

    public void setTransactions(List<TransactionNode> transactionList) {
        // A null list is replaced by a new empty one, so later size and contains calls never meet
        // null.
        transactions = transactionList == null ? new ArrayList<TransactionNode>() : transactionList;
    }

    public List<TransactionNode> getTransactions() {
        return transactions;
    }

    public synchronized void addExitCall(SnapshotExitCall exitCall) {
        // The list keeps every call, while the index keeps only the last per type and name; two
        // calls with the same type and name leave one index entry, pointing at the second.
        exitCalls.add(exitCall);
        // String.valueOf turns a null type into the key null instead of failing.
        String type = String.valueOf(exitCall.getType());
        Map<String, SnapshotExitCall> byName = exitCallMaps[0].get(type);
        if (byName == null) {
            byName = new HashMap<String, SnapshotExitCall>();
            exitCallMaps[0].put(type, byName);
        }
        byName.put(exitCall.getExitPointName(), exitCall);
    }

    public List<SnapshotExitCall> getExitCalls() {
        // Returns the live list, not a copy; changes made through it bypass the index and the
        // lock.
        return exitCalls;
    }

    public Map<String, Map<String, SnapshotExitCall>>[] getExitCallMaps() {
        return exitCallMaps;
    }

    public synchronized void clearExitCalls() {
        exitCalls.clear();
        exitCallMaps[0].clear();
    }

    public List<SnapshotExitCall> getExitCallList() {
        return exitCalls;
    }

    private List<SnapshotEntry> snapshotEntries;

    public List<SnapshotEntry> getSnapshotEntries() {
        return snapshotEntries;
    }

    public void setSnapshotEntries(List<SnapshotEntry> entries) {
        this.snapshotEntries = entries;
    }

    public synchronized int getExitCallCount() {
        return exitCalls.size();
    }

    public int getErrorCount() {
        return errorCount;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public int getSnapshotLimit() {
        // Read from a static field of SnapshotService4 on every call, so isTruncated follows its
        // current value.
        return SnapshotService4.maxExitCalls;
    }

    public int getSnapshotTimeout() {
        return SnapshotConfig2.intervalMillis;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The exit call in progress, to which a snapshot exit call of this store passes its detail. */
    static TransactionNode getSnapshotExitCall(ExitPointFilters store) {
        return store.getCurrentNode();
    }

    /** The backends this store's exit calls named: the shared empty collector until the first is registered. */
    static DataCollector getBackendRecorder(ExitPointFilters store) {
        return store.backendRecorder;
    }

    static void createBackendRecorder(ExitPointFilters store) {
        store.backendRecorder = new DataCollector();
    }

    /** What follows the backend type in a backend's metric path: the store holds none, nothing in the code sets one. */
    String getBackendPathSuffix() {
        return "";
    }

    /** A new exit call of the request, kept among its exit calls when asked to. */
    public SnapshotExitCall createSnapshot(boolean keep) {
        // With keep false, the exit call is returned but neither listed nor indexed.
        SnapshotExitCall exitCall = new SnapshotExitCall();
        if (keep) {
            addExitCall(exitCall);
        }
        return exitCall;
    }

    /** Keeps the arguments of an intercepted call while the request's data is being captured. */
    public boolean logEvent(Object target, String className, String methodName, Object[] args, Throwable throwable,
                            Object returnValue, int flags) {
        // Outside capture nothing is kept and false is returned; inside, the args array replaces
        // any earlier one and a non-null throwable adds one error.
        if (!capturing) {
            return false;
        }
        this.arguments = args;
        if (throwable != null) {
            errorCount++;
        }
        return true;
    }

    public synchronized void recordCount(String key, int value) {
        int[][] count = callCounts.get(key);
        if (count == null) {
            // Each key holds a 1x1 array used as a mutable counter; recordCount(k, 2) followed by
            // recordCount(k, 3) leaves 5 at [0][0].
            callCounts.put(key, new int[][] { { value } });
        } else {
            count[0][0] += value;
        }
    }

    public ErrorInfo createErrorInfo(LoggedError loggedError) {
        StoredException exception = loggedError.getException();
        // Counted before the info is built; a logged error without a stored exception yields a
        // null message and class name.
        errorCount++;
        return new com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorInfo(
                exception == null ? null : exception.getMessage(), exception == null ? null : exception.getClassName(),
                loggedError.getUserLabel(), loggedError.getPosition());
    }

    public int getDepth() {
        return transactions.size();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Synchronized like the exit call methods, so a reset cannot interleave with an add or a
     * removal.
     */
    public synchronized void reset() {
        transaction = null;
        // A new list instead of clear, so a list handed in by setTransactions or out by
        // getTransactions is not emptied under its holder; the segment list gets the same
        // treatment below.
        transactions = new ArrayList<TransactionNode>();
        clearExitCalls();
        properties.clear();
        callCounts.clear();
        callTimings.clear();
        data.clear();
        segments = new ArrayList<TransactionSegment>();
        callGraph = null;
        snapshotInfo = null;
        arguments = null;
        errorCount = 0;
        running = false;
        finished = false;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public void setCollecting(boolean active, TransactionContext2 transactionContext) {
        this.capturing = active;
    }

    public Map<String, int[][]> getCallCounts() {
        return callCounts;
    }

    public Map<String, Map<String, CallTimingData>> getCallTimings() {
        return callTimings;
    }

    public boolean isSampled() {
        return sampled;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getStackSize() {
        return transactions.size();
    }

    public void markStarted() {
        running = true;
        finished = false;
    }

    public void markEnded() {
        running = false;
        finished = true;
    }

    public synchronized void removeExitCall(SnapshotExitCall exitCall) {
        if (exitCalls.remove(exitCall)) {
            unindex(exitCall);
        }
    }

    public boolean isComplete() {
        return finished;
    }

    public void setSampled(boolean sampled) {
        this.sampled = sampled;
    }

    /** Counts a handing on of the gathered data; the data stays until the request resets it. */
    public void flush() {
        retryCount++;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isTruncated() {
        // Truncated once the list reaches the limit; with a limit of 50, the fiftieth exit call
        // turns this on, yet addExitCall still accepts more.
        return exitCalls.size() >= getSnapshotLimit();
    }

    public void setSegments(List<TransactionSegment> segmentList) {
        segments = segmentList == null ? new ArrayList<TransactionSegment>() : segmentList;
    }

    public List<TransactionSegment> getSegments() {
        return segments;
    }

    public void addSegment(TransactionSegment segment) {
        segments.add(segment);
    }

    public List<TransactionSegment> getSegmentList() {
        return segments;
    }

    public ActiveExitCall getCallGraph() {
        return callGraph;
    }

    public void setCallGraph(ActiveExitCall topLevelExitCall) {
        this.callGraph = topLevelExitCall;
    }

    /** Keeps a value the application gave for the request; the scopes it is meant for are left to the reader. */
    public synchronized boolean recordData(String key, Object value, Set<DataScope> scopes) {
        // A null key is refused with false, while a null value is stored.
        if (key == null) {
            return false;
        }
        data.put(key, value);
        return true;
    }

    public void setDynamicProperties(List<DynamicPropertyEntity> dynamicProperties) {
        this.dynamicProperties = dynamicProperties;
    }

    public List<DynamicPropertyEntity> getDynamicProperties() {
        return dynamicProperties;
    }

    private void unindex(SnapshotExitCall exitCall) {
        Map<String, SnapshotExitCall> byName = exitCallMaps[0].get(String.valueOf(exitCall.getType()));
        // The entry is removed only while it still points at this call, so removing an older
        // duplicate leaves the newer one indexed.
        if (byName != null && byName.get(exitCall.getExitPointName()) == exitCall) {
            byName.remove(exitCall.getExitPointName());
        }
    }
}
