/*
 * Describes one running transaction as agent components use it: its ids, names and entry point,
 * snapshot and diagnostic session state, caller chain and correlation values, end user monitoring,
 * collected data and errors, and many flags set while it runs. Almost everything is left to
 * implementations. The interface fixes behavior only in its default methods: reporting and metric
 * exclusion both follow isExcluded, the execution path recorder is the active snapshot, and exit
 * call metric updates go straight to the metrics object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CacheMapUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdComparison;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionCompletionHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionStats;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.SyncIOIdentifier;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;

import java.util.Collection;
import java.util.List;

/**
 * As a TransactionMetricsSource, an implementation reports thread measurements only after
 * overriding those methods. Otherwise hasThreadMetrics and hasThreadStats stay false, and every
 * count and time is zero.
 */
public interface TransactionContext2 extends TransactionSnapshotContext, TransactionMetricsSource
{
    /**
     * isActive and setActive, like the other flag pairs here, leave to the implementation when a
     * flag changes and who changes it.
     */
    boolean isActive();

    void setActive(boolean active);

    RequestUserExperience getUserExperience();

    void setUserExperience(RequestUserExperience userExperience);

    boolean isEumEnabled();

    /** The end user monitoring manager of the request this transaction serves, or null. */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumTransactionManager getEumContext();

    void setEumContext(com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumTransactionManager eumContext);

    String getLabel();

    String describe();

    String getTransactionName();

    long getStartTime();

    String getCorrelationId();

    SnapshotContext getSnapshot();

    void setSnapshot(SnapshotContext snapshot);

    boolean isSnapshotEnabled();

    /**
     * The snapshot queries that follow (hasSnapshot, isSnapshotting, isSnapshotInProgress,
     * isSnapshotTarget) are separate methods. None is defined in terms of another, so each must be
     * answered on its own.
     */
    void setSnapshotEnabled(boolean snapshotEnabled);
    /** Adds the value to the transaction's snapshot when the scopes include snapshots; @return whether it was added */
    boolean addSnapshotData(String key, Object value, java.util.Set<com.appdynamics.apm.appagent.api.DataScope> scopes);

    /**
     * getSequenceNumber and getSequenceCounter return ints and getSequence returns a
     * BoundedCounter; the interface relates none of them to the others.
     */
    int getSequenceNumber();

    BoundedCounter getSequence();

    BusinessTransaction2 getBusinessTransaction();

    BusinessTransaction2 getTransactionInfo();

    long getTransactionId();

    long getBusinessTransactionId();

    CacheMapUtil getCacheMap();

    /** The named values interceptors recorded on the transaction. */
    TransactionAttributes getAttributes();

    void setCacheMapUtil(CacheMapUtil cacheMap);

    /**
     * getCallerChain and getCallChain both return lists of CallerChainEntry, the element type
     * setCorrelations takes. The interface does not say whether they return the same list.
     */
    List<CallerChainEntry> getCallerChain();

    List<CallerChainEntry> getCallChain();

    void setCorrelations(List<CallerChainEntry> correlations);

    SnapshotContext getActiveSnapshot();

    SnapshotContext getSnapshotContext();

    boolean hasSnapshot();

    boolean isSnapshotting();

    boolean isSnapshotInProgress();

    boolean isSnapshotTarget();

    void setThresholdComparison(ThresholdComparison comparison);

    void setForced(boolean forced);

    void setSnapshotForced(boolean forced);

    boolean isEnded();

    void setEnded(boolean ended);

    String getDescription();

    /**
     * Distinct from isExcluded: the default shouldReport and isIgnored read isExcluded only, never
     * this flag.
     */
    boolean isDisabled();

    int getSequenceCounter();

    /** The prefix of the snapshot sequence numbers of the transaction's exit calls, or null. */
    String getSequencePrefix();

    /** Whether the transaction's exit calls are being collected. */
    boolean isCollecting();

    /** Whether the transaction is excluded from monitoring. */
    boolean isExcluded();

    /** Whether an error seen in the transaction is reported: not while the transaction is excluded. */
    default boolean shouldReport(ErrorInfo error) {
        // The error argument is not read. Either every error of the transaction is reported or,
        // while it is excluded, none is, unless an implementation overrides this.
        return !isExcluded();
    }

    Collection<ErrorInfo> getErrors();

    Thread getOwnerThread();

    void setOwnerThread(Thread ownerThread);

    String getRequestGuid();

    void setRequestGuid(String requestGuid);

    String getGuid();

    String getRequestId();

    void setRequestId(String requestId);

    void setRequestId(long requestId);

    String getCorrelationHeader();

    void setCorrelationHeader(String correlationHeader);

    String getCorrelationValue();

    String getParentCorrelationId();

    void setParentCorrelationId(String parentCorrelationId);

    String getDiagnosticSessionName();

    void setDiagnosticSessionName(String diagnosticSessionName);

    boolean isDiagnosticSession();

    void setDiagnosticSession(boolean diagnosticSession);

    TransactionNode getCurrentNode();

    void setCurrentNode(TransactionNode currentNode);

    TransactionNode getCurrentExitNode();

    boolean isConfigured();

    void setConfigured(boolean configured);

    boolean isCorrelated();

    void setCorrelated(boolean correlated);

    boolean isExitCallLimitLogged();

    void setExitCallLimitLogged(boolean exitCallLimitLogged);

    boolean isHotspotEnabled();

    void setHotspotEnabled(boolean hotspotEnabled);

    boolean isHotspotCollectionEnabled();

    /**
     * setAsync has no isAsync counterpart. isAsyncTransaction and isAsyncEntry are separate
     * queries, and nothing here ties them to this flag.
     */
    void setAsync(boolean async);

    boolean isAsyncTransaction();

    boolean isAsyncEntry();

    void setErrorFlag(boolean errorFlag);

    boolean isErrorMarked();

    void setCaptureRequested(boolean captureRequested);

    boolean isSnapshotRequested();

    void setDebugEnabled(boolean debugEnabled);

    /**
     * The setters from here down to setStateDetails have no matching getter in this interface,
     * apart from setMarked with isMarked, so their values cannot be read back through it.
     */
    void setCallerName(String callerName);

    void setClassName(String className);

    void setMethodName(String methodName);

    void setCollectCpu(boolean collectCpu);

    void setConfigRefresh(boolean configRefresh);

    void setCounter(long counter);

    void setDetail(String detail);

    void setDiagnosticsEnabled(boolean diagnosticsEnabled);

    void setFlagged(boolean flagged);

    void setInInitialContext(boolean inInitialContext);

    void setInNamingLookup(boolean inNamingLookup);

    void setMarked(boolean marked);

    boolean isMarked();

    /** A transaction left out of the metrics. */
    default boolean isIgnored() {
        // Gives the same answer as isExcluded, so an excluded transaction is left out of the
        // metrics and, through shouldReport, out of error reporting.
        return isExcluded();
    }

    void setReaperChecked(boolean reaperChecked);

    void setRemoteFlag(boolean remoteFlag);

    void setResetRequested(boolean resetRequested);

    void setResponseSize(int responseSize);

    void setSlow(boolean slow);

    void setSnapshotId(String snapshotId);

    void setSnapshotSelected(boolean snapshotSelected);

    void setSoapAction(String soapAction);

    void setStateDetails(String stateDetails);

    /**
     * Takes the TransactionContext3 type that StrutsSimpleClassAndMethodScheme casts to its action
     * context and that TransactionInterceptor builds with a CachedClassInfo.
     */
    void setEntryPoint(TransactionContext3 entryPoint);

    TransactionContext3 getEntryPoint();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointInfo getEntryPointInfo();

    Thread getThread();

    String getEntryPointName();

    TransactionEntryPointType getEntryPointType();

    SnapshotContext createSnapshot(String policyName, String sessionInfo,
                                   com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService5 callback);

    /** The details the slow transaction check gave for a snapshot of the request while it runs, or null. */
    String getSnapshotReason();

    boolean isInflightSlowSession();

    String getInflightSessionInfo();

    boolean isSamplingDisabled();

    boolean isSkipped();

    String getIdentifier();

    boolean isDebugStarted();

    boolean isDataCollectionEnabled();

    /** Whether the request continues a call chain of other tiers. */
    boolean isChained();

    /** The call chain of the tiers before this one, as the snapshot shows it. */
    String getChainInfo();

    /** Why the request was found stalled, or null. */
    String getStallInfo();

    /** The messages of the errors the transaction ended with. */
    List<String> getErrorMessages();

    /** Data items found on the transaction's way, added to those its data gatherers give. */
    List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataItem> getExtraDataItems();

    /** The values collected for the transaction, by name. */
    java.util.Map<String, String> getCollectedData();

    boolean hasPendingDataMaps();

    /** Maps of values handed to the transaction that wait to be put among its collected values. */
    List<java.util.Map> getPendingDataMaps();

    void setStallReason(String stallReason);

    /** How many snapshots of the request the snapshot recorders took and turned away. */
    com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotMetrics getSnapshotMetrics();

    /** What records the loops the request runs through: its snapshot, while one is taken. */
    default SnapshotContext getExecutionPathRecorder() {
        // Null whenever getActiveSnapshot is null, so callers must check the result before
        // recording.
        return getActiveSnapshot();
    }

    /** How the transaction compared to its thresholds when it ended, or null. */
    ThresholdComparison getProfile();

    /** The business transaction of the transaction this one continues, or null. */
    BusinessTransaction2 getParentInfo();

    TransactionCompletionHandler getCompletionHandler();

    /**
     * The sequential setters only write, like setUpstreamInfo and setGroupName below: no getter
     * for these values is declared in this interface.
     */
    void setSequentialMode(boolean sequentialMode);

    void setSequentialParent(String sequentialParent);

    void setSequentialIndex(int sequentialIndex);

    /** What the thread ran before the transaction started on it. */
    ThreadContextState getSavedState();

    SyncIOIdentifier getSyncIOIdentifier();

    /** Whether the call graph of the transaction is linked to its caller's after both have ended. */
    boolean isDeferredLinking();

    /** The statistics the calling tier's transaction handed on, or null. */
    TransactionStats getTransactionStats();

    void setUpstreamInfo(String upstreamInfo);

    void setGroupName(String groupName);

    /** The data items gathered for the transaction, built once when it ends. */
    List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataItem> getCachedDataItems();

    void setCachedDataItems(List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataItem> dataItems);

    /** The metrics the exit calls of the given custom exit point (-1 for none) update in this transaction. */
    ExitCallMetrics getExitCallMetrics(long customExitPointId, boolean async);

    /**
     * Does not read async, so synchronous and asynchronous calls are recorded alike. Each exit
     * call makes one record call with its response time and error flag, and metrics must not be
     * null.
     */
    default void updateExitCallMetrics(boolean async, ExitCallMetrics metrics, int responseTime, boolean error) {
        metrics.record(responseTime, error);
    }
}
