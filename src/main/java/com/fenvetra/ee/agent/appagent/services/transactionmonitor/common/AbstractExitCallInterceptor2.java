/*
 * Times and reports an instrumented outbound call by pairing onMethodBegin with onMethodEnd.
 * onMethodBegin attaches a TransactionNode to the active transaction context, or to the active
 * record when there is no transaction and the record is not a servlet one. onMethodEnd later finds
 * that node through getTransaction, stops its timer, and feeds stats, snapshots, error and network
 * reporters. Its finally block then clears the node with setTransaction(null). Subclasses supply
 * the exit point type, target resolution and entry and exit hooks. The static dispatchExitCall
 * fans one call out to business-transaction stats, application stats, the data gatherer and exit
 * call metrics.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.BusinessDataCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.Interceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEventFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumTransactionManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * getPriority fixes this interceptor at 3000. Every subclass shares the begin and end flow below
 * and only fills in the abstract hooks.
 */
public abstract class AbstractExitCallInterceptor2 extends BaseExitCallMonitor implements Interceptor {
    
    /**
     * Assigned in the static block at the bottom, after messages has been built, because its name
     * comes from the same decoder.
     */
    private static final Logger logger;
    /**
     * Captured once in the constructor and never refreshed. Log level changes made later do not
     * reach resolveCallTarget, logDebugMessage, recordSnapshotCall or shouldSkipExitCall.
     * onMethodBegin and onMethodEnd read the level again on every call.
     */
    private boolean debugEnabled;
    private boolean traceEnabled;
    /**
     * Same sentinel that getTimeout returns for "no timeout" and that reportPendingExitCalls
     * compares custom exit point ids against.
     */
    protected static final long UNSET_VALUE = -1L;
    /**
     * Log text fragments, read only by index (highest used is 29). Each entry goes through
     * toXorChars and then xorDecode when the class initializes.
     */
    private static final String[] messages = { xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")) };
    
    public AbstractExitCallInterceptor2() {
        this.debugEnabled = AbstractExitCallInterceptor2.logger.isDebugEnabled();
        this.traceEnabled = AbstractExitCallInterceptor2.logger.isTraceEnabled();
    }
    
    /**
     * Runs before the instrumented call. Exceptions on the transaction path are logged, never
     * thrown back into the application method.
     */
    public void onMethodBegin(final MethodExecutionEnvironment mee) {
        // Read once per call. Every later branchFlag test in this method uses this snapshot even
        // if the static changes meanwhile.
        final int branchFlag = AgentFlags.branchFlag;
        final boolean debugEnabled = AbstractExitCallInterceptor2.logger.isDebugEnabled();
        final boolean traceEnabled = AbstractExitCallInterceptor2.logger.isTraceEnabled();
        if (traceEnabled) {
            AbstractExitCallInterceptor2.logger.trace(AbstractExitCallInterceptor2.messages[10] + ((mee != null) ? mee.toString() : AbstractExitCallInterceptor2.messages[12]));
        }
        final TransactionContext2 txContext = TransactionMonitorService4.getContext().getActiveTransaction();
        // Set on every call, including when no transaction is active, so currentContext holds null
        // in that case.
        currentContext = txContext;
        final TransactionRecord txRecord = TransactionMonitorService4.getContext().getActiveRecord();
        // Acts when a transaction exists, or a record exists that is not a servlet record.
        // Otherwise it goes to the outside-transaction path at the bottom.
        if (txContext != null || (txRecord != null && !txRecord.isServlet())) {
            if (this.shouldSkipExitCall(txContext)) {
                // Returning here also skips the outside-transaction capture and handleDbCleanup.
                return;
            }
            TransactionSnapshotContext txSnapshotContext;
            // Both types are TransactionSnapshotContext. The transaction wins, and the record is
            // used only when no transaction is active.
            if ((txSnapshotContext = txContext) == null) {
                txSnapshotContext = txRecord;
            }
            try {
                if (traceEnabled) {
                    AbstractExitCallInterceptor2.logger.trace(AbstractExitCallInterceptor2.messages[9] + txContext + AbstractExitCallInterceptor2.messages[3] + mee + "");
                }
                boolean newNode = false;
                // A node may already be present from an earlier begin. It is reused, and newNode
                // stays false so the transaction id and snapshot start are not applied twice.
                TransactionNode exitCallData = txSnapshotContext.getTransaction();
                logNode: {
                    if (exitCallData == null) {
                        exitCallData = this.createExitCallData(mee);
                        // A subclass may return null from createExitCallData to opt out. Nothing
                        // is stored, so the matching onMethodEnd finds no node.
                        if (exitCallData == null) {
                            AbstractExitCallInterceptor2.logger.debug(AbstractExitCallInterceptor2.messages[11]);
                            return;
                        }
                        txSnapshotContext.setTransaction(exitCallData);
                        newNode = true;
                        if (!AbstractExitCallInterceptor2.logger.isDebugEnabled()) {
                            break logNode;
                        }
                        AbstractExitCallInterceptor2.logger.debug(AbstractExitCallInterceptor2.messages[1] + exitCallData.toString());
                        // With branchFlag nonzero, a newly created node is logged twice: once as
                        // created and again by the shared log below.
                        if (branchFlag == 0) {
                            break logNode;
                        }
                    }
                    if (AbstractExitCallInterceptor2.logger.isDebugEnabled()) {
                        AbstractExitCallInterceptor2.logger.debug(AbstractExitCallInterceptor2.messages[6] + exitCallData.toString());
                    }
                }
                // A tracked call with neither name nor exit call info must resolve here. If
                // resolution fails, the node is dropped, and onMethodEnd will then find nothing
                // and report nothing.
                if (this.isExitCallTracked() && exitCallData.getName2() == null && exitCallData.getExitCallInfo() == null && !this.resolveCallTarget(exitCallData, mee, txSnapshotContext)) {
                    if (txContext != null && this.isEntryPointEnabled() && this.isRecordingEnabled()) {
                        this.startExitCallTracking(txContext, exitCallData, mee);
                        // Both branches end the same way. The node is cleared and begin returns. A
                        // nonzero branchFlag only adds the null-context check, which is false
                        // here.
                        if (branchFlag == 0) {
                            txSnapshotContext.setTransaction(null);
                            return;
                        }
                    }
                    if (txContext == null) {
                        AbstractExitCallInterceptor2.logger.debug(AbstractExitCallInterceptor2.messages[0]);
                        if (AbstractExitCallInterceptor2.logger.isTraceEnabled()) {
                            // The new Exception exists only to put the current stack into the
                            // trace output.
                            AbstractExitCallInterceptor2.logger.trace(AbstractExitCallInterceptor2.messages[4], new Exception());
                        }
                    }
                    txSnapshotContext.setTransaction(null);
                    return;
                }
                // Only a node created by this call, under a transaction, gets the transaction id
                // and a snapshot start. Snapshot start also needs snapshotting on and the exit
                // call limit not yet reached.
                if (txContext != null && newNode) {
                    exitCallData.setTransactionId(txContext.getTransactionId());
                    if (txContext.isSnapshotting() && !txContext.isExitCallLimitReached()) {
                        TransactionMonitorService4.getContext().getSnapshotManager().onExitCallStart(txContext, this.getExitPointType(), exitCallData);
                    }
                }
                if (this.isEntryPointEnabled() && this.isRecordingEnabled()) {
                    // Can run with txContext null on the record path, so subclasses' onMethodEnter
                    // must accept a null context.
                    this.startExitCallTracking(txContext, exitCallData, mee);
                }
                if (debugEnabled) {
                    // Both branches return. logDebugMessage sends database exit points to trace
                    // instead of debug.
                    this.logDebugMessage(AbstractExitCallInterceptor2.messages[8] + this.getName() + AbstractExitCallInterceptor2.messages[7] + exitCallData);
                    return;
                }
                return;
            }
            catch (Throwable t) {
                // Reportable throwables go to error. With branchFlag zero that is the end;
                // otherwise they are also logged at debug. Non-reportable ones appear only at
                // debug.
                if (ThrowableFilter.isReportable(t)) {
                    AbstractExitCallInterceptor2.logger.error(AbstractExitCallInterceptor2.messages[5] + mee + AbstractExitCallInterceptor2.messages[2] + this.getExitPointType() + AbstractExitCallInterceptor2.messages[13] + txContext, t);
                    if (branchFlag == 0) {
                        return;
                    }
                }
                if (AbstractExitCallInterceptor2.logger.isDebugEnabled()) {
                    AbstractExitCallInterceptor2.logger.debug(AbstractExitCallInterceptor2.messages[5] + mee + AbstractExitCallInterceptor2.messages[2] + this.getExitPointType() + AbstractExitCallInterceptor2.messages[13] + txContext, t);
                    return;
                }
                return;
            }
        }
        // Also reached when only a servlet record is active. Capture then runs with a null context
        // if the entry point and outside-transaction capture are enabled.
        if (this.isEntryPointEnabled() && TransactionMonitorService4.getContext().isOutsideTransactionCaptureEnabled()) {
            this.onMethodEnter(mee, null);
        }
        this.handleDbCleanup();
    }
    
    /**
     * Runs after the instrumented call. It acts only on the node that this interceptor's begin
     * left behind.
     */
    public void onMethodEnd(final MethodExecutionEnvironment mee) {
        final int branchFlag = AgentFlags.branchFlag;
        final boolean debugEnabled = AbstractExitCallInterceptor2.logger.isDebugEnabled();
        final boolean traceEnabled = AbstractExitCallInterceptor2.logger.isTraceEnabled();
        final AgentContext ctx = TransactionMonitorService4.getContext();
        if (traceEnabled) {
            AbstractExitCallInterceptor2.logger.trace(AbstractExitCallInterceptor2.messages[20] + ((mee != null) ? mee.toString() : AbstractExitCallInterceptor2.messages[12]));
        }
        final TransactionContext2 txContext = ctx.getActiveTransaction();
        currentContext = txContext;
        final TransactionRecord txRecord = ctx.getActiveRecord();
        // Unlike begin, servlet records are accepted below. Only with neither context nor record
        // is a thrown exception reported on its own, with a null tag.
        if (txContext == null && txRecord == null) {
            if (mee.getThrownException() != null) {
                ctx.getErrorReporter().report(ErrorEventFactory.create(mee.getThrownException(), null));
            }
            return;
        }
        TransactionSnapshotContext txSnapshotContext;
        if ((txSnapshotContext = txContext) == null) {
            txSnapshotContext = txRecord;
        }
        final TransactionNode txNode = txSnapshotContext.getTransaction();
        // No node means begin skipped or dropped it. A node that fails matchesKey belongs to
        // another interceptor. Returning before the try leaves such a node in place.
        if (txNode == null || !txNode.matchesKey(this)) {
            return;
        }
        final boolean isDb = AgentFlags.isDatabaseExitPoint(this.getExitPointType());
        // Set false only when deferred resolution fails, which keeps the finally block from
        // collecting business data for an unresolved call.
        boolean collectBusinessData = true;
        try {
            try {
                // Stopped first so the elapsed time excludes the reporting work below.
                txNode.stopTimer();
                // Deferred interceptors resolve their target at end instead of begin. On failure
                // the pending snapshot exit call is discarded, and the finally block still clears
                // the node.
                if (this.isDeferred()) {
                    if (!this.resolveCallTarget(txNode, mee, txSnapshotContext)) {
                        if (txContext != null) {
                            ctx.getSnapshotManager().discardExitCall(txContext);
                        }
                        collectBusinessData = false;
                        return;
                    }
                    if (this.shouldForceSnapshot()) {
                        this.startExitCallTracking(txContext, txNode, mee);
                    }
                }
                final int time = txNode.getElapsed();
                ErrorInfo errorInfo = null;
                SnapshotExitCall exitCallRecord = null;
                // The error carries the node's tag and is reported further down only if the
                // interceptor is enabled for the transaction.
                if (this.hasThrownException(mee)) {
                    errorInfo = ErrorEventFactory.create(mee.getThrownException(), txNode.getTag());
                }
                // txRecord cannot be null when txContext is, because of the check above. A record
                // is built only for a named node whose active context is still under its exit call
                // limit.
                if (txNode.getName2() != null && (txContext != null ? !txContext.isExitCallLimitReached() : !txRecord.isExitCallLimitReached())) {
                    exitCallRecord = this.createSnapshotExitCall(txContext, mee, time, errorInfo);
                }
                final NetworkReporter netService = ctx.getNetworkReporter();
                if (netService.isEnabled()) {
                    // The network reporter gets the node even when exitCallRecord is null.
                    netService.reportSnapshot(txNode, exitCallRecord, txNode.getExitCallInfo());
                }
                snapshotHandling: {
                    if (this.isEnabledForTransaction()) {
                        if (traceEnabled) {
                            AbstractExitCallInterceptor2.logger.trace(AbstractExitCallInterceptor2.messages[23] + txContext + AbstractExitCallInterceptor2.messages[3] + mee + "");
                        }
                        // Stats are reported before the snapshot rules. onExitCallStart is a
                        // subclass hook invoked only under a transaction.
                        this.reportExitCall(txContext, txRecord, mee, time, txNode);
                        if (txContext != null) {
                            this.onExitCallStart(txContext, mee);
                        }
                        if (errorInfo != null) {
                            ctx.getErrorReporter().report(errorInfo);
                        }
                        if (txNode.getName2() != null && (txContext != null ? !txContext.isExitCallLimitReached() : !txRecord.isExitCallLimitReached())) {
                            // In a snapshotting transaction, remote calls always qualify, but
                            // local calls only at or above slowCallThresholdMs. Example: with a
                            // threshold of 50, a local call of 30 skips this branch and one of 60
                            // takes it.
                            if (txContext != null && txContext.isSnapshotting() && (!txNode.isLocal() || time >= SnapshotConfig2.slowCallThresholdMs)) {
                                // A database call is committed only while the call list has room;
                                // a full list counts as a skipped exit call on the snapshot.
                                if (!isDb || !txContext.isCallListFull()) {
                                    this.onExitCallEnd(mee, exitCallRecord);
                                    this.recordSnapshotCall(txContext, mee, exitCallRecord, txNode);
                                    if (isDb) {
                                        txSnapshotContext.addExitCall(exitCallRecord);
                                    }
                                    txSnapshotContext.commitExitCall();
                                    // With branchFlag nonzero, a committed call is also counted as
                                    // skipped.
                                    if (branchFlag != 0) {
                                        txContext.getSnapshot().skipExitCall();
                                    }
                                }
                                else {
                                    txContext.getSnapshot().skipExitCall();
                                }
                                // With branchFlag zero, a call that entered the snapshotting
                                // branch stops here. Otherwise it also passes through the database
                                // and non-database rules below.
                                if (branchFlag == 0) {
                                    break snapshotHandling;
                                }
                            }
                            // Outside that branch, a database call is kept when it threw or took
                            // at least dbExitCallThresholdMs.
                            if (isDb && (mee.getThrownException() != null || time >= SnapshotConfig2.dbExitCallThresholdMs)) {
                                if (!txSnapshotContext.isCallListFull()) {
                                    this.onExitCallEnd(mee, exitCallRecord);
                                    txSnapshotContext.addExitCall(exitCallRecord);
                                    txSnapshotContext.commitExitCall();
                                    if (branchFlag == 0) {
                                        break snapshotHandling;
                                    }
                                }
                                // With the list full, a skip is counted only when there is a
                                // snapshotting transaction to count it on.
                                if (txContext == null || !txContext.isSnapshotting()) {
                                    break snapshotHandling;
                                }
                                txContext.getSnapshot().skipExitCall();
                                if (branchFlag == 0) {
                                    break snapshotHandling;
                                }
                            }
                            // Non-database calls are kept when they threw, are JMS or
                            // CUSTOM_ASYNC, or reached slowCallThresholdMs. They are stored as a
                            // fresh snapshot carrying errorInfo.
                            if (!isDb && (mee.getThrownException() != null || this.getExitPointType() == TransactionExitPointType.JMS || this.getExitPointType() == TransactionExitPointType.CUSTOM_ASYNC || time >= SnapshotConfig2.slowCallThresholdMs)) {
                                this.onExitCallEnd(mee, txSnapshotContext.createSnapshot(true));
                                txSnapshotContext.setSnapshotInfo(errorInfo);
                                txSnapshotContext.commitExitCall();
                            }
                        }
                    }
                }
                // Runs regardless of the gates above, passing only whether the call threw.
                if (TransactionMonitorService4.getContext().isCallCompletionTrackingEnabled()) {
                    txSnapshotContext.onExitCallEnd(mee.getThrownException() != null, txContext);
                }
            }
            catch (Throwable t) {
                // Logged and swallowed so reporting failures never reach the application method.
                AbstractExitCallInterceptor2.logger.error(AbstractExitCallInterceptor2.messages[22] + mee + AbstractExitCallInterceptor2.messages[2] + this.getExitPointType() + AbstractExitCallInterceptor2.messages[21] + txContext, t);
            }
        }
        finally {
            // Runs on every exit from the try, including the deferred-failure return, so the next
            // exit call on this context starts without a node.
            txSnapshotContext.setTransaction(null);
            if (debugEnabled) {
                AbstractExitCallInterceptor2.logger.debug(AbstractExitCallInterceptor2.messages[24] + txSnapshotContext.toString());
            }
            // Called with txContext even when it is null, on the record-only path.
            EumTransactionManager.triggerServerSnapshot(txContext);
            final BusinessDataCollector businessDataCollector = ctx.getTransactionContext().getBusinessDataCollector();
            // All four conditions must hold, and collectBusinessData screens out the
            // deferred-failure case.
            if (this.isEnabledForTransaction() && businessDataCollector.isEnabled() && ctx.isDataCollectionAllowed(txContext) && collectBusinessData) {
                businessDataCollector.collect(txNode);
            }
        }
    }
    
    /**
     * Default is a no-op. onMethodEnd calls it after reportExitCall, only when a transaction is
     * active.
     */
    protected void onExitCallStart(final TransactionContext2 tc, final MethodExecutionEnvironment mee) {
    }
    
    /**
     * -1 means no timeout. Overriding it switches CUSTOM and CUSTOM_ASYNC reporting to
     * recordCustomExitCall, and the value also becomes the custom exit point id.
     */
    protected long getTimeout() {
        return -1L;
    }
    
    private boolean hasTimeout() {
        return this.getTimeout() != -1L;
    }
    
    /**
     * Returns false when the subclass yields no ExitCall, the ExitCall is disabled, or it resolves
     * no key. Any resolved key gives true. With branchFlag zero and a resolved name, it returns
     * before copying exit call info. Otherwise the key's info is copied only if the node has none.
     */
    protected boolean resolveCallTarget(final TransactionNode exitCallData, final MethodExecutionEnvironment mee, final TransactionSnapshotContext contextData) {
        final ExitCall exitCall = this.resolveExitCall(mee, contextData);
        if (exitCall == null) {
            return false;
        }
        if (!exitCall.isEnabled()) {
            return false;
        }
        final TransactionKey2 call = exitCall.resolveKey();
        if (call == null) {
            return false;
        }
        final String target = ExitCallNameResolver.resolve(call);
        if (target != null) {
            exitCallData.setName(target);
            if (AgentFlags.branchFlag == 0) {
                return true;
            }
        }
        if (exitCallData.getExitCallInfo() == null) {
            exitCallData.setExitCallInfo(call.getExitCallInfo());
        }
        if (this.debugEnabled) {
            AbstractExitCallInterceptor2.logger.debug(AbstractExitCallInterceptor2.messages[29] + call.getExitCallInfo());
        }
        return true;
    }
    
    /**
     * For the record-only path, an ExitCallId is parked on the node via setContext, provided the
     * record is capturing. Under a transaction, the call is dispatched using the transaction's
     * current node for its name, type, info and flags. Snapshot-only exit point types never
     * request detailed capture.
     */
    protected void reportExitCall(final TransactionContext2 context, final TransactionRecord record, final MethodExecutionEnvironment mee, final int duration, final TransactionNode data) {
        if (context == null && record != null) {
            if (data == null || !record.isCapturing()) {
                return;
            }
            data.setContext(this.buildExitCallRecord(mee, duration, data.getName2(), data.getExitCallInfo()));
            // With branchFlag nonzero it falls through, but context is null here, so nothing more
            // happens.
            if (AgentFlags.branchFlag == 0) {
                return;
            }
        }
        if (context != null) {
            final boolean doTrace = TransactionMonitorService4.getContext().getExitPointConfig().isSnapshotOnly(this.getExitPointType()) ? false : this.isDetailedCaptureEnabled();
            dispatchExitCall(context, context.getBusinessTransaction(), context.getCallerChain(), context.getTransaction().getName2(), context.getTransaction().getExitPointType(), context.getTransaction().getExitCallInfo(), data, duration, this.hasThrownException(mee), this.hasTimeout(), this.getTimeout(), this.getExitPointName(), doTrace, context.getTransaction().isTimed(), context.getTransaction().isQualified());
        }
    }
    
    /**
     * Packs the call into a self-contained ExitCallId so it can later be replayed through
     * reportExitCallRecord without the node. getTimeout fills the custom exit point id.
     */
    private ExitCallId buildExitCallRecord(final MethodExecutionEnvironment mee, final int duration, final String tag, final ExitCallInfo exitInfo) {
        final ExitCallId call = new ExitCallId();
        call.exitPointType = this.getExitPointType();
        call.customExitPointId = this.getTimeout();
        call.hasCustomExitPointId = this.hasTimeout();
        call.toComponentId = tag;
        call.exitPointName = this.getExitPointName();
        call.info = exitInfo;
        call.hasError = this.hasThrownException(mee);
        call.timeTaken = duration;
        call.captureDetails = TransactionMonitorService4.getContext().getExitPointConfig().isSnapshotOnly(this.getExitPointType()) ? false : this.isDetailedCaptureEnabled();
        return call;
    }
    
    protected String getExitPointName() {
        return EnumUtil.nameOf(this.getExitPointType(), this.getExitPointType());
    }
    
    /**
     * Replays aggregated exit calls, splitting total time evenly. Example: 90 ms over a count of 3
     * is dispatched three times at 30 ms each. Without a transaction it uses getExitCalls,
     * otherwise getExitCallList.
     */
    public static void reportPendingExitCalls(final TransactionSnapshotContext cd) {
        final int branchFlag = AgentFlags.branchFlag;
        final TransactionContext2 txContext = TransactionMonitorService4.getContext().getActiveTransaction();
        for (final SnapshotExitCall exitCall : (txContext == null) ? cd.getExitCalls() : cd.getExitCallList()) {
            final int time = exitCall.getTimeTakenInMillis() / exitCall.getCount();
            for (int x = 0; x < exitCall.getCount(); ++x) {
                if (txContext == null) {
                    // A null context means a null business transaction, so dispatchExitCall takes
                    // its application-stats-only path. With branchFlag zero each replay stops at
                    // continue.
                    dispatchExitCall(txContext, null, null, exitCall.getToComponentId(), exitCall.getType(), null, null, time, exitCall.getErrorCount() > 0, exitCall.getCustomExitPointId() != -1L, exitCall.getCustomExitPointId(), exitCall.getExitPointName(), true, false, false);
                    if (branchFlag == 0) {
                        continue;
                    }
                }
                dispatchExitCall(txContext, txContext.getBusinessTransaction(), txContext.getCallerChain(), exitCall.getToComponentId(), exitCall.getType(), null, null, time, exitCall.getErrorCount() > 0, exitCall.getCustomExitPointId() != -1L, exitCall.getCustomExitPointId(), exitCall.getExitPointName(), true, false, false);
                // With branchFlag nonzero, the inner break and outer return end the replay after
                // the first dispatch.
                if (branchFlag != 0) {
                    break;
                }
            }
            if (branchFlag != 0) {
                return;
            }
        }
    }
    
    /** The exit calls of the record were reported to the transaction that continued it: the nodes let go of them. */
    public static void clearPendingLinks(final TransactionRecord record) {
        final List<TransactionNode> nodes = record.getTransactions();
        // A record without a node list is left alone.
        if (nodes != null) {
            for (final TransactionNode node : nodes) {
                node.setContext(null);
            }
        }
    }

    /**
     * Counterpart of buildExitCallRecord, accepting a null context; the node argument is always
     * passed as null.
     */
    public static void reportExitCallRecord(final TransactionContext2 context, final ExitCallId call) {
        dispatchExitCall(context, (context != null) ? context.getBusinessTransaction() : null, (context != null) ? context.getCallerChain() : null, call.toComponentId, call.exitPointType, call.info, null, call.timeTaken, call.hasError, call.hasCustomExitPointId, call.customExitPointId, call.exitPointName, call.captureDetails, false, false);
    }
    
    /**
     * Records one exit call. With a business transaction and a component id, CUSTOM or
     * CUSTOM_ASYNC calls that have a timeout go to recordCustomExitCall; the rest go to
     * recordExitCall on both stats. Data gathering and exit call metrics are added only when
     * requested or when the context's node has calls. A null component with an ExitCallInfo
     * records only on the business transaction. Without a business transaction, only application
     * stats are recorded.
     */
    public static void dispatchExitCall(final TransactionContext2 context, final BusinessTransaction2 btx, final List<CallerChainEntry> callers, final String component, final TransactionExitPointType exitType, final ExitCallInfo call, final TransactionNode data, final int duration, final boolean errorOccured, final boolean hasTimeout, final long timeout, final String componentName, final boolean snapshotEnabled, final boolean eum, final boolean doDataGathering) {
        final int branchFlag = AgentFlags.branchFlag;
        try {
            if (btx != null) {
                record: {
                    if (component != null) {
                        if ((exitType == TransactionExitPointType.CUSTOM || exitType == TransactionExitPointType.CUSTOM_ASYNC) && hasTimeout) {
                            // A positive timeout becomes the component label, e.g. 250 gives
                            // "250". Zero or negative falls back to componentName. Application
                            // stats always get componentName.
                            final String timeoutComponent = (timeout > 0L) ? (timeout + "") : componentName;
                            btx.getExitCallStats().recordCustomExitCall(context, component, exitType, callers, timeoutComponent, snapshotEnabled, duration, errorOccured, eum, data, doDataGathering);
                            TransactionMonitorService4.getContext().getApplicationStats().recordCustomExitCall(context, component, exitType, callers, componentName, snapshotEnabled, duration, errorOccured, eum, data, doDataGathering);
                            if (branchFlag == 0) {
                                break record;
                            }
                        }
                        btx.getExitCallStats().recordExitCall(context, component, exitType, componentName, callers, snapshotEnabled, duration, errorOccured, eum, data, doDataGathering);
                        TransactionMonitorService4.getContext().getApplicationStats().recordExitCall(context, callers, component, exitType, componentName, snapshotEnabled, duration, errorOccured, eum, data, doDataGathering);
                        if (doDataGathering) {
                            TransactionMonitorService4.getContext().getDataGatherer().record(component, exitType, componentName, snapshotEnabled, duration, errorOccured, eum);
                        }
                        // Metrics need the context's node to have calls; a null context or node
                        // skips them.
                        if (!hasExitCallData(context)) {
                            break record;
                        }
                        TransactionMonitorService4.getContext().getExitCallMetrics().record(exitType, componentName, duration, errorOccured);
                        if (branchFlag == 0) {
                            break record;
                        }
                    }
                    if (call != null) {
                        if ((exitType == TransactionExitPointType.CUSTOM || exitType == TransactionExitPointType.CUSTOM_ASYNC) && hasTimeout) {
                            final String timeoutComponent = (timeout > 0L) ? (timeout + "") : componentName;
                            btx.getExitCallStats().recordCustomExitCall(context, call, exitType, callers, timeoutComponent, snapshotEnabled, duration, errorOccured, eum, data, doDataGathering);
                            if (branchFlag != 0) {
                                btx.getExitCallStats().recordExitCall(context, call, exitType, componentName, callers, snapshotEnabled, duration, errorOccured, eum, data, doDataGathering);
                            }
                        }
                        else {
                            btx.getExitCallStats().recordExitCall(context, call, exitType, componentName, callers, snapshotEnabled, duration, errorOccured, eum, data, doDataGathering);
                        }
                    }
                }
                // Recording is done by now. Database exit points are never logged here, and with
                // branchFlag zero the application-only code below is not reached when a business
                // transaction exists.
                if (!AbstractExitCallInterceptor2.logger.isDebugEnabled() || AgentFlags.isDatabaseExitPoint(exitType)) {
                    return;
                }
                AbstractExitCallInterceptor2.logger.debug(AbstractExitCallInterceptor2.messages[16] + btx + AbstractExitCallInterceptor2.messages[15] + snapshotEnabled);
                if (branchFlag == 0) {
                    return;
                }
            }
            // Here only -1 counts as no timeout. Any other value, including 0, goes to
            // recordCustomExitCall, where 0 falls back to componentName.
            if (timeout == -1L) {
                TransactionMonitorService4.getContext().getApplicationStats().recordExitCall(context, callers, component, exitType, componentName, snapshotEnabled, duration, errorOccured, eum, data, doDataGathering);
                if (branchFlag == 0) {
                    return;
                }
            }
            final String timeoutComponent = (timeout > 0L) ? (timeout + "") : componentName;
            TransactionMonitorService4.getContext().getApplicationStats().recordCustomExitCall(context, component, exitType, callers, timeoutComponent, snapshotEnabled, duration, errorOccured, eum, data, doDataGathering);
        }
        catch (Throwable t) {
            AbstractExitCallInterceptor2.logger.warn(AbstractExitCallInterceptor2.messages[14] + ((btx != null) ? btx.getName() : "") + AbstractExitCallInterceptor2.messages[17] + exitType, t);
        }
    }
    
    private static boolean hasExitCallData(final TransactionContext2 context) {
        return context != null && context.getTransaction() != null && context.getTransaction().hasCalls();
    }
    
    /**
     * Non-database messages go to debug. Database ones go to trace only if trace was enabled at
     * construction, and with branchFlag nonzero non-database messages are also traced.
     */
    private void logDebugMessage(final String msg) {
        if (!AgentFlags.isDatabaseExitPoint(this.getExitPointType())) {
            AbstractExitCallInterceptor2.logger.debug(msg);
            if (AgentFlags.branchFlag == 0) {
                return;
            }
        }
        if (this.traceEnabled) {
            AbstractExitCallInterceptor2.logger.trace(msg);
        }
    }
    
    /**
     * Returns without entering when detection is enabled for this type and node, or HTTP is
     * enabled. Otherwise the node's error flag, set right after onMethodEnter and tested before
     * it, keeps this method from entering twice for the same node. Unnamed nodes are also marked
     * detached.
     */
    protected void startExitCallTracking(final TransactionContext2 txContext, final TransactionNode txNode, final MethodExecutionEnvironment mee) {
        final TransactionContext transactionContext = TransactionMonitorService4.getContext().getTransactionContext();
        if (TransactionMonitorService4.getContext().getExitPointConfig().isDetectionEnabled(this.getExitPointType(), txNode) || transactionContext.isHttpEnabled()) {
            return;
        }
        if (txNode.getName2() != null) {
            if (txNode.isError()) {
                return;
            }
            this.onMethodEnter(mee, txContext);
            txNode.setError(true);
            if (AgentFlags.branchFlag == 0) {
                return;
            }
        }
        if (!txNode.isError()) {
            txNode.setDetached(true);
            this.onMethodEnter(mee, txContext);
            txNode.setError(true);
        }
    }
    
    /**
     * Hands the finished call to the snapshot manager, then logs its time and type through
     * logDebugMessage.
     */
    protected void recordSnapshotCall(final TransactionContext2 txContext, final MethodExecutionEnvironment mee, final SnapshotExitCall exitCall, final TransactionNode txNode) {
        TransactionMonitorService4.getContext().getSnapshotManager().onExitCallEnd(txContext, exitCall, this.getExitPointType(), txNode);
        if (this.debugEnabled) {
            this.logDebugMessage(AbstractExitCallInterceptor2.messages[27] + mee + AbstractExitCallInterceptor2.messages[26] + exitCall.getTimeTakenInMillis() + AbstractExitCallInterceptor2.messages[28] + this.getExitPointType());
        }
    }
    
    /**
     * Sequence id and component id come from the context's current node, not from an argument. A
     * sequence prefix from the transaction is prepended, e.g. prefix "p" and sequence 7 give "p7".
     * With branchFlag nonzero that is replaced by the bare sequence. Duration is stored only when
     * detailed capture is enabled.
     */
    protected SnapshotExitCall createSnapshotExitCall(final TransactionContext2 txc, final MethodExecutionEnvironment mee, final int duration, final ErrorInfo errorInfo) {
        final TransactionNode currentTransactionData = TransactionMonitorService4.getContext().getCurrentNode();
        TransactionMonitorService4.getContext().getActiveRecord();
        final SnapshotExitCall exitCall = new SnapshotExitCall();
        if (errorInfo != null) {
            exitCall.setErrorCount(1);
            exitCall.setErrorDetails(this.getErrorDetails(errorInfo));
        }
        exitCall.setCallingMethod(mee.safeGetClassName() + "" + mee.getMethodName());
        final int sequenceId = currentTransactionData.getSequence();
        final String snapshotSequenceCounter = (txc != null) ? txc.getSequencePrefix() : null;
        if (snapshotSequenceCounter != null) {
            exitCall.setSnapshotSequenceCounter(snapshotSequenceCounter + "" + sequenceId);
            if (AgentFlags.branchFlag != 0) {
                exitCall.setSnapshotSequenceCounter(String.valueOf(sequenceId));
            }
        }
        else {
            exitCall.setSnapshotSequenceCounter(String.valueOf(sequenceId));
        }
        if (this.isDetailedCaptureEnabled()) {
            exitCall.setTimeTakenInMillis(duration);
        }
        exitCall.setToComponentId(currentTransactionData.getDisplayName());
        exitCall.setType(this.getExitPointType());
        exitCall.setExitPointName(this.getExitPointName());
        return exitCall;
    }
    
    /**
     * Overridable so a subclass can ignore some thrown exceptions; hasTimeout, error flags and
     * errorInfo creation all go through it.
     */
    protected boolean hasThrownException(final MethodExecutionEnvironment mee) {
        return mee.getThrownException() != null;
    }
    
    /**
     * Overridable to shape the error text stored on the snapshot exit call.
     */
    protected String getErrorDetails(final ErrorInfo errorInfo) {
        return errorInfo.getDetails();
    }
    
    /**
     * Excluded exit point types are always skipped. Snapshot-only types run only inside a
     * snapshotting transaction, and not even there when suppressed in snapshots.
     */
    protected boolean shouldSkipExitCall(final TransactionContext2 txContext) {
        if (TransactionMonitorService4.getContext().getExitPointConfig().isExcluded(this.getExitPointType())) {
            return true;
        }
        if (TransactionMonitorService4.getContext().getExitPointConfig().isSnapshotOnly(this.getExitPointType())) {
            if (txContext == null || !txContext.isSnapshotting()) {
                if (this.traceEnabled) {
                    AbstractExitCallInterceptor2.logger.trace(AbstractExitCallInterceptor2.messages[25] + this.getExitPointType() + "");
                }
                return true;
            }
            if (TransactionMonitorService4.getContext().getExitPointConfig().isSuppressedInSnapshot(this.getExitPointType())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Defaults to the transaction enablement; decides whether a snapshot exit call carries its
     * duration.
     */
    protected boolean isDetailedCaptureEnabled() {
        return this.isEnabledForTransaction();
    }
    
    /**
     * When true, begin requires a name, exit call info or a successful resolveCallTarget before
     * keeping the node.
     */
    protected abstract boolean isExitCallTracked();
    
    /**
     * Gates startExitCallTracking in begin and the outside-transaction capture.
     */
    protected abstract boolean isEntryPointEnabled();
    
    /**
     * Gates the whole reporting block in onMethodEnd and business data collection.
     */
    protected abstract boolean isEnabledForTransaction();
    
    /**
     * True moves target resolution from begin to end.
     */
    protected boolean isDeferred() {
        return false;
    }
    
    /**
     * Called with a null context on the record and outside-transaction paths.
     */
    protected abstract void onMethodEnter(final MethodExecutionEnvironment p0, final TransactionContext2 p1);
    
    /**
     * Receives either the built SnapshotExitCall or one from createSnapshot(true).
     */
    protected abstract void onExitCallEnd(final MethodExecutionEnvironment p0, final SnapshotExitCall p1);
    
    /**
     * Returning null makes resolveCallTarget fail.
     */
    protected abstract ExitCall resolveExitCall(final MethodExecutionEnvironment p0, final TransactionSnapshotContext p1);
    
    protected abstract TransactionExitPointType getExitPointType();
    
    /**
     * Reached only from begin's outside-transaction path. It dumps stack traces when the feature
     * named by messages[18] is on and the type is not snapshot-only. Any failure is logged at
     * debug and swallowed.
     */
    protected void handleDbCleanup() {
        try {
            if (TransactionMonitorService4.getContext().getFeatureFlags().isEnabled(AbstractExitCallInterceptor2.messages[18]) && !TransactionMonitorService4.getContext().getExitPointConfig().isSnapshotOnly(this.getExitPointType())) {
                StackDumpScheduler.dumpStackTraces();
            }
        }
        catch (Throwable t) {
            AbstractExitCallInterceptor2.logger.debug(AbstractExitCallInterceptor2.messages[19], t);
        }
    }
    
    protected TransactionNode createExitCallData(final MethodExecutionEnvironment mee) {
        // The default never returns null; the node is built with this interceptor, which
        // matchesKey later compares against.
        return new TransactionNode(this);
    }
    
    /**
     * Higher than nothing else shown; subclasses may override.
     */
    public int getPriority() {
        return 3000;
    }
    
    /**
     * Default true; with isEntryPointEnabled it gates startExitCallTracking in begin.
     */
    protected boolean isRecordingEnabled() {
        return true;
    }
    
    /**
     * Default false; when true, a deferred call that resolves at end also runs
     * startExitCallTracking there.
     */
    protected boolean shouldForceSnapshot() {
        return false;
    }
    
    // Strings are stored XOR-masked; these two helpers restore them.
    private static char[] toXorChars(final String value) {
        final char[] chars = value.toCharArray();
        // Only one-character strings get this extra XOR before xorDecode; longer ones pass through
        // unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x32;
        }
        return chars;
    }
    
    private static String xorDecode(final char[] chars) {
        final int length = chars.length;
        for (int index = 0; index < length; index++) {
            final int key;
            // The key cycles with the index modulo 5, so index 7 uses the case for 2.
            switch (index % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning lets equal decoded strings share one instance.
        return new String(chars).intern();
    }
    
    static {
        // Runs after messages is initialized because static initializers execute in textual order.
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }
}
