/*
 * Contract for the state that a transaction snapshot collects: the transactions and the current
 * node, exit calls and their lookup maps, segments, the call graph, counters, timings and recorded
 * data. Its default methods build small rules from the abstract methods. The limit checks compare
 * getExitCallCount with configured maxima, deferral reads the current node, and exit-call
 * completion stores error info before it flushes. Implementations supply the storage and may
 * override any default.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActiveExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallTimingData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionSegment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggedError;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.AbstractRecordableData;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface TransactionSnapshotContext extends AbstractRecordableData {
    public void setTransaction(TransactionNode transaction);
    
    public TransactionNode getTransaction();

    /** The exit call node the thread is in, or null. */
    TransactionNode getCurrentNode();

    void setCurrentNode(TransactionNode currentNode);
    
    public void setSnapshotInfo(ErrorInfo snapshotInfo);

    void associateSnapshot(TransactionNode transaction, ErrorInfo snapshotInfo);

    /**
     * Removes the given transaction from the context.
     *
     * @param transaction the {@link TransactionNode} being removed from the context.
     */
    public void removeTransaction(TransactionNode transaction);

    public void setTransactions(List<TransactionNode> transactionList);

    public List<TransactionNode> getTransactions();

    public void addExitCall(SnapshotExitCall exitCall);

    public List<SnapshotExitCall> getExitCalls();

    public Map<String, Map<String, SnapshotExitCall>>[] getExitCallMaps();

    void clearExitCalls();


      public List<SnapshotExitCall> getExitCallList();

    List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotEntry> getSnapshotEntries();

    void setSnapshotEntries(List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotEntry> entries);


    public int getExitCallCount();

    public int getErrorCount();

    public boolean isCapturing();

    public int getSnapshotLimit();

    public int getSnapshotTimeout();

    public Map<String, String> getProperties();
    
    public String getName();
    
    public void setName(String name);

    public SnapshotExitCall createSnapshot(boolean b);

    public boolean logEvent(Object target, String className, String methodName, Object[] args, Throwable throwable, Object returnValue, int flags);

    public void recordCount(String key, int value);

    public ErrorInfo createErrorInfo(LoggedError loggedError);

    public int getDepth();

    public boolean isRunning();

    public void reset();

    public Object[] getArguments();

    public void setCollecting(final boolean active, final TransactionContext2 transactionContext);

    public Map<String, int[][]> getCallCounts();

    public Map<String, Map<String, CallTimingData>> getCallTimings();

    public boolean isSampled();

    public boolean isFinished();

    public int getStackSize();

    public void markStarted();

    public void markEnded();

    public void removeExitCall(SnapshotExitCall exitCall);

    public boolean isComplete();
    
    public void setSampled(boolean sampled);

    public void flush();

    public int getRetryCount();

    public boolean isTruncated();

    public void setSegments(List<TransactionSegment> segmentList);

    public List<TransactionSegment> getSegments();

    public void addSegment(TransactionSegment segment);

    public List<TransactionSegment> getSegmentList();

    public ActiveExitCall getCallGraph();

    public void setCallGraph(ActiveExitCall topLevelExitCall);

    boolean recordData(String key, Object value, Set<DataScope> scopes);

    void setDynamicProperties(List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DynamicPropertyEntity> dynamicProperties);

    List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DynamicPropertyEntity> getDynamicProperties();

    /** A context correlates the calls it makes unless it says otherwise. */
    default boolean isCorrelationDisabled() {
        return false;
    }

    default boolean isSnapshotInProgress() {
        // Delegates to isCapturing, so the two agree unless an implementation overrides one of
        // them.
        return isCapturing();
    }

    /** @return true once the context holds as many exit calls as one snapshot takes */
    default boolean isExitCallLimitReached() {
        // Reaching the limit counts: with a limit of 20, the twentieth exit call already makes
        // this true.
        return getExitCallCount() >= SnapshotConfig2.exitCallLimit;
    }

    /** @return true once the context holds as many exit calls as a snapshot lists */
    default boolean isCallListFull() {
        // Checks against SnapshotService4.maxExitCalls, a separate bound from the one in
        // isExitCallLimitReached, so the two checks need not turn true at the same count.
        return getExitCallCount() >= SnapshotService4.maxExitCalls;
    }

    default boolean isExitCallDeferred() {
        // False when there is no current node; otherwise the node's own deferred flag decides.
        TransactionNode node = getCurrentNode();
        return node != null && node.isDeferred();
    }

    /** An exit call of the transaction ended; one that failed marks the transaction as in error. */
    default void onExitCallEnd(boolean error, TransactionContext2 transaction) {
        // A successful call or a null transaction leaves everything unchanged, and the error flag
        // is only ever set to true here, never cleared.
        if (error && transaction != null) {
            transaction.setErrorFlag(true);
        }
    }

    /** Hands the exit calls the context collected on. */
    default void commitExitCall() {
        // All of the work is left to flush.
        flush();
    }

    default void completeExitCall(ErrorInfo errorInfo) {
        // A null errorInfo keeps whatever snapshot info was set earlier; otherwise the new info is
        // set before commitExitCall runs.
        if (errorInfo != null) {
            setSnapshotInfo(errorInfo);
        }
        commitExitCall();
    }

    /** The arguments of the intercepted call the context keeps while the transaction runs. */
    default Object[] getIntrospectionData() {
        // Returns whatever getArguments returns; no copy is made here.
        return getArguments();
    }
}
