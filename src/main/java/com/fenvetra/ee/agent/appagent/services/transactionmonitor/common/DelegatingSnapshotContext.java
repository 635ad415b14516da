/*
 * Wraps a TransactionSnapshotContext chosen once at construction and forwards each of its other
 * methods to it unchanged, adding no logic beyond the ManagedObject base. If a transaction record
 * is current and AgentFlags.primaryGuard is zero, the wrapper uses that record's parent context.
 * Reads and writes through the wrapper then act on the object the record holds. Otherwise it gets
 * a new ExitPointFilters bound to the given thread. Callers cannot tell from the interface which
 * of the two they hold.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggedError;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.ManagedObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DelegatingSnapshotContext extends ManagedObject implements TransactionSnapshotContext {

    /**
     * Set only in the constructor and never reassigned, so the choice made there holds for the
     * wrapper's whole lifetime.
     */
    protected final TransactionSnapshotContext delegate;

    /**
     * Passes the calling thread, so in the fallback path the new context is bound to whichever
     * thread creates the wrapper.
     */
    public DelegatingSnapshotContext(){
        this(ThreadUtils.currentThread());
    }

    public DelegatingSnapshotContext(Thread thread){
        super();
        // The record is fetched from AgentContext without using the thread argument, so that
        // argument plays no part in choosing between the two delegates.
        TransactionRecord record = AgentContext.getInstance().getCurrentTransactionRecord();
        TransactionSnapshotContext recordContext = null;
        boolean useRecordContext = false;
        if (record != null) {
            recordContext = record.getParent();
            // Both conditions must hold: a record must exist and the guard must be zero. Otherwise
            // recordContext is ignored even when the record supplied one.
            useRecordContext = AgentFlags.primaryGuard == 0;
        }
        // In the record path the thread argument is unused, so getThread reports whatever thread
        // the shared context already holds.
        delegate = useRecordContext ? recordContext : new ExitPointFilters(thread);
    }

    public Thread getThread() {
        return delegate.getThread();
    }

    /**
     * In the record path this changes the thread on the context reachable from the current record,
     * so anything else holding that record sees the change.
     */
    public void setThread(Thread thread) {
        delegate.setThread(thread);
    }

    public int getDepth2() {
        return delegate.getDepth2();
    }

    public void setTransaction(TransactionNode node) {
        delegate.setTransaction(node);
    }

    public TransactionNode getTransaction() {
        return delegate.getTransaction();
    }

    public TransactionNode getCurrentNode() {
        return delegate.getCurrentNode();
    }

    public void setCurrentNode(TransactionNode currentNode) {
        delegate.setCurrentNode(currentNode);
    }

    public void setSnapshotInfo(ErrorInfo snapshotInfo) {
        delegate.setSnapshotInfo(snapshotInfo);
    }

    /**
     * The node and error info are passed through as given. Any pairing or bookkeeping is the
     * delegate's.
     */
    public void associateSnapshot(TransactionNode transactionNode, ErrorInfo snapshot) {
        delegate.associateSnapshot(transactionNode, snapshot);
    }

    public void removeTransaction(TransactionNode transactionNode) {
        delegate.removeTransaction(transactionNode);
    }

    public List<TransactionNode> getTransactions() {
        return delegate.getTransactions();
    }

    public void addExitCall(SnapshotExitCall exitCall) {
        delegate.addExitCall(exitCall);
    }

    public List<SnapshotExitCall> getExitCalls() {
        return delegate.getExitCalls();
    }

    public Map<String, Map<String, SnapshotExitCall>>[] getExitCallMaps() {
        return delegate.getExitCallMaps();
    }

    public void clearExitCalls() {
        delegate.clearExitCalls();
    }

    public List<SnapshotExitCall> getExitCallList() {
        return delegate.getExitCallList();
    }

    public List<SnapshotEntry> getSnapshotEntries() {
        return delegate.getSnapshotEntries();
    }

    public void setSnapshotEntries(List<SnapshotEntry> entries) {
        delegate.setSnapshotEntries(entries);
    }

    public int getExitCallCount() {
        return delegate.getExitCallCount();
    }

    public int getErrorCount() {
        return delegate.getErrorCount();
    }

    public boolean isCapturing() {
        return delegate.isCapturing();
    }

    public int getSnapshotLimit() {
        return delegate.getSnapshotLimit();
    }

    public int getSnapshotTimeout() {
        return delegate.getSnapshotTimeout();
    }

    public Map<String, String> getProperties() {
        return delegate.getProperties();
    }

    public String getName() {
        return delegate.getName();
    }

    public void setName(String name) {
        delegate.setName(name);
    }

    /**
     * The boolean is forwarded unchanged, and its meaning is whatever the delegate gives it.
     */
    public SnapshotExitCall removeExitCallAt(boolean index) {
        return delegate.removeExitCallAt(index);
    }

    public boolean logEvent(Object component, String eventType, String methodName, Object[] args, Throwable throwable, Object data, int level) {
        return delegate.logEvent(component, eventType, methodName, args, throwable, data, level);
    }

    public void recordCount(String name, int count) {
        delegate.recordCount(name, count);
    }

    public void setTransactions(List<TransactionNode> transactions) {
        delegate.setTransactions(transactions);
    }

    public ErrorInfo getErrorInfo(com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorInfo errorInfo) {
        return delegate.getErrorInfo(errorInfo);
    }

    public SnapshotExitCall createSnapshot(boolean keep) {
        return delegate.createSnapshot(keep);
    }

    public ErrorInfo createErrorInfo(LoggedError loggedError) {
        return delegate.createErrorInfo(loggedError);
    }

    public int getDepth() {
        return delegate.getDepth();
    }

    public boolean isRunning() {
        return delegate.isRunning();
    }

    public Object[] getArguments() {
        return delegate.getArguments();
    }

    /**
     * Resets the delegate itself. In the record path that clears state shared with the current
     * record, not anything local to this wrapper.
     */
    public void reset() {
        delegate.reset();
    }

    /**
     * The collecting flag and the TransactionContext2 reach the delegate together in one call, so
     * they cannot be applied separately through this wrapper.
     */
    public void setCollecting(boolean collecting, TransactionContext2 transactionContext2) {
        delegate.setCollecting(collecting, transactionContext2);
    }

    public void setSampled(boolean sampled) {
        delegate.setSampled(sampled);
    }

    public Map<String, int[][]> getCallCounts() {
        return delegate.getCallCounts();
    }

    public Map<String, Map<String, CallTimingData>> getCallTimings() {
        return delegate.getCallTimings();
    }

    public boolean isComplete() {
        return delegate.isComplete();
    }

    /**
     * Flushes the delegate. This wrapper buffers nothing of its own, so there is nothing extra to
     * flush here.
     */
    public void flush() {
        delegate.flush();
    }

    public int getRetryCount() {
        return delegate.getRetryCount();
    }

    public boolean isTruncated() {
        return delegate.isTruncated();
    }

    public List<TransactionSegment> getSegments() {
        return delegate.getSegments();
    }

    public void setSegments(List<TransactionSegment> segments) {
        delegate.setSegments(segments);
    }

    public void addSegment(TransactionSegment segment) {
        delegate.addSegment(segment);
    }

    public List<TransactionSegment> getSegmentList() {
        return delegate.getSegmentList();
    }

    public ActiveExitCall getCallGraph() {
        return delegate.getCallGraph();
    }

    public void setCallGraph( ActiveExitCall callGraph) {
        delegate.setCallGraph(callGraph);
    }

    /**
     * The scopes set is passed by reference and the delegate's boolean result is returned as is.
     */
    public boolean recordData( String key,  Object value, Set<DataScope> scopes) {
        return delegate.recordData(key, value, scopes);
    }

    public void setDynamicProperties(List<DynamicPropertyEntity> dynamicProperties) {
        delegate.setDynamicProperties(dynamicProperties);
    }

    public List<DynamicPropertyEntity> getDynamicProperties() {
        return delegate.getDynamicProperties();
    }

    /**
     * No ordering check is added here. Any ordering the delegate expects between markStarted and
     * markEnded applies unchanged.
     */
    public void markStarted() {
        delegate.markStarted();
    }

    public void markEnded() {
        delegate.markEnded();
    }

    public void removeExitCall(SnapshotExitCall exitCall) {
        delegate.removeExitCall(exitCall);
    }

    public boolean isSampled() {
        return delegate.isSampled();
    }

    public boolean isFinished() {
        return delegate.isFinished();
    }

    public int getStackSize() {
        return delegate.getStackSize();
    }
}
