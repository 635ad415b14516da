/*
 * Tracks an instrumented method that makes an outgoing (exit) call inside a monitored transaction,
 * from method entry to method exit. onMethodBeginTracked finds the thread's TransactionContext, or
 * failing that its TransactionRecord, and asks the subclass for a TransactionNode through
 * createState. It stores that node as the context's current node and tries to resolve its backend
 * through finishExitCall. onMethodEndTracked reads the same current node back, records metrics
 * through recordExitCallDetails and reportExitMetrics, and builds a SnapshotExitCall through
 * createSnapshotExitCall and buildExitCall. Its finally block then clears the node and publishes
 * it. Begin must therefore run before end on the same thread, because the current-node slot of the
 * context is the only state the two share.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.ExitCallPublisher;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEventFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumTransactionManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcExitTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkReporter;
import com.fenvetra.ee.agent.util.AgentMode;
import com.fenvetra.ee.agent.util.ResultSetChecks;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractExitCallInterceptor extends AbstractInterceptor {
    /**
     * Sentinel for "no custom exit point id". getCustomExitPointId returns it by default, and
     * hasCustomExitPointId compares against it, so an id of 0 still counts as custom.
     */
    protected static final long NOT_SET = -1L;
    private static final Logger logger;


    /**
     * These three overrides make the framework pass the arguments to the begin hook, call the end
     * hook, and hand the return value to it. onMethodEndTracked needs that return value for
     * node.isEqualTo.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * Returns the node only when this call created it. Every other exit returns null, including a
     * reentrant call that finds an existing node, a skipped exit point and an unresolved backend.
     * A failure inside the try block still returns whatever node was created before it.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] parameters,
                                       int entryPointId) {
        // log4j levels compare by severity, so DEBUG.isGreaterOrEqual(effective) is true when the
        // effective level is DEBUG or finer. Reading the level once saves repeated lookups on this
        // hot path.
        Level logLevel = logger.getEffectiveLevel();
        boolean  debugOn = Level.DEBUG.isGreaterOrEqual(logLevel);
        boolean traceOn = Level.TRACE.isGreaterOrEqual(logLevel);

        if (traceOn) {
            logger.trace(strings[39]
                    + (invokedObject != null ? invokedObject.toString() : strings[21]) +
                    strings[32] + className + strings[26] + methodName + strings[28]
                    + Integer.toString(entryPointId));
        }
        TransactionMonitor instrumentationContext = AgentContext.getTransactionMonitor();
        TransactionThreadState threadState = instrumentationContext.getThreadState();
        TransactionContext businessTransaction = threadState.getTransactionContext();
        TransactionRecord transactionRecord = threadState.getTransactionRecord();
        // Outside any transaction, meaning no context and no record, or only a completed record,
        // nothing is tracked. The subclass may still report the entry, and flushIfNeeded still
        // runs. The method returns without setting a current node, so the matching end call finds
        // no node.
        if (businessTransaction == null && (transactionRecord == null || transactionRecord.isComplete())) {
            if (shouldReportEntry(entryPointId) && instrumentationContext.isReportingEnabled()) {
                reportEntry(invokedObject, className, methodName, parameters, null, null, null, entryPointId);
            }
            flushIfNeeded();

            if (debugOn) {
                logger.debug(strings[22] + className + strings[30] + methodName);
            }

            return null;
        }
        TransactionNode createdNode = null;
        // Checked after the outside-transaction case, so a disabled or snapshot-only exit point is
        // still reported there but never tracked inside a transaction.
        if (shouldSkip(businessTransaction)) {
            if (debugOn) {
                logger.debug(strings[48]);
            }
            return null;
        }

        try {
            boolean firstInvocation = false;
            // The context wins over the record. Every node read or write below goes through ctx,
            // so both kinds are handled alike.
            TransactionSnapshotContext ctx = businessTransaction;
            if (businessTransaction == null) {
                ctx = transactionRecord;
            }
            TransactionNode node = ctx.getCurrentNode();
            // A null current node marks the outermost instrumented call. A non-null node means an
            // exit call is already in progress on this thread, so a nested call reuses it instead
            // of starting a second one.
            if (node == null) {
                node = createState(threadState, this, invokedObject, className, methodName, parameters, entryPointId);
                if (traceOn) {
                    logger.trace(strings[38] + businessTransaction +
                            strings[18] + MethodExecutionEnvironment.toString(invokedObject, className,
                            methodName, parameters, null, null) + strings[43] + node);
                }
                // A subclass returning null from createState aborts tracking for this call without
                // touching the context.
                if (node == null) {
                    if (debugOn) {
                        logger.debug(strings[42]);
                    }
                    return null;
                }
                // The node is published before shouldFinish and finishExitCall run, so those steps
                // and the later onMethodEndTracked see it as the current node.
                ctx.setCurrentNode(node);
                firstInvocation = true;
                createdNode = node;
            } else {
                if (traceOn) {
                    // This is invoking on reentry.
                    logger.trace(strings[41] + businessTransaction +
                            strings[18] + MethodExecutionEnvironment.toString(invokedObject, className,
                            methodName, parameters, null, null) + "");
                }
            }

            if (shouldFinish(node)) {
                if (debugOn) {
                    logger.debug(strings[46] + node.getBackendFQN());
                }
                // Resolution is attempted only while the node has neither a backend FQN nor
                // exit-call info. A node resolved by an earlier step is left as it is.
                if (node.getBackendFQN() == null && node.getExitCallInfo() == null) {
                    boolean finished = finishExitCall(node, invokedObject, className, methodName, parameters,
                            null, null, businessTransaction);
                    // The backend could not be resolved. The entry is still reported so that
                    // registration can proceed, but the current node is cleared, so the matching
                    // end call returns early and records nothing for this call.
                    if (!finished) {
                        if (shouldReportEntry(entryPointId)) {
                            reportEntryOrExit(businessTransaction, node, invokedObject, className, methodName,
                                    parameters, null, null, entryPointId);
                        }
                        ctx.setCurrentNode((TransactionNode) null);
                        if (debugOn) {
                            logger.debug(strings[40]);
                        }
                        return null;
                    }
                }
            }
            // Only the outermost invocation does this setup. Reentrant calls skip it, so the call
            // graph is attached, the exit point added to the snapshot and the network reporter
            // flushed at most once per node.
            if (firstInvocation) {
                node.setCallContext(ctx.getCallGraph());
                // The exit point joins the snapshot only when the transaction is snapshotting, the
                // node is not local and correlation is enabled.
                if (businessTransaction != null && businessTransaction.isSnapshotting() && !node.isLocal()
                        && !businessTransaction.isCorrelationDisabled()) {
                    instrumentationContext.getSnapshotService().addExitPoint(businessTransaction,
                            getExitPointType(), node);
                }

                NetworkReporter reporter = instrumentationContext.getNetworkReporter();
                if (reporter.isEnabled()) {
                    reporter.flush();
                }
            }

            // Through reportEntryOrExit, the pending-registration flag on the node stops repeated
            // entries from reporting it twice.
            if (shouldReportEntry(entryPointId)) {
                reportEntryOrExit(businessTransaction, node, invokedObject, className,
                        methodName, parameters, null, null, entryPointId);
            }

            if (debugOn) {
                logger.debug(strings[37] + node);
            }
        } catch (Throwable t) {
            logger.error(strings[45] + MethodExecutionEnvironment.toString(invokedObject,
                    className, methodName, parameters, null, null) +
                    strings[34] + getExitPointType() +
                    strings[44] + businessTransaction, t);
        }

        if (traceOn) {
            logger.trace(strings[47] + createdNode);
        }

        return createdNode;
    }

    /**
     * Builds the node for a new exit call. Returning null means the call is not tracked.
     */
    protected abstract TransactionNode createState(TransactionThreadState threadState, AbstractExitCallInterceptor interceptor,
                                             Object invokedObject, String className, String methodName,
                                             Object[] parameters, int entryPointId);

    /**
     * Reports only while the exit point config has not resolved a backend for this node and
     * backend reporting is enabled for the thread. Each report sets the pending-registration flag,
     * and both branches check that flag first. While it stays set, later calls for the same node
     * report nothing.
     */
    private void reportEntryOrExit(TransactionContext businessTransaction, TransactionNode node, Object invokedObject, String className, String methodName, Object[] parameters, Throwable exception, Object returnValue, int entryPointId){
        TransactionThreadState threadState = AgentContext.getTransactionMonitor().getThreadState();
        if(!AgentContext.getTransactionMonitor().getExitPointConfig().isBackendResolved(getExitPointType(),node) && !threadState.isBackendReportingDisabled()){
            // A node that already has a backend FQN is reported without being marked deferred.
            // After that report the flag is set, so the block below does nothing even when
            // AgentMode.flags is nonzero.
            if(node.getBackendFQN() != null) {
                if(node.isRegistrationPending()){
                    return;
                }
                reportEntry(invokedObject, className, methodName, parameters, exception, returnValue, businessTransaction, entryPointId);
                node.setRegistrationPending(true);
                if(AgentMode.flags == 0)
                    return;
            }
            // Reached with the flag still clear only when the node has no backend FQN. Such a node
            // is marked deferred before its first report.
            if (!node.isRegistrationPending()) {
                node.setDeferred(true);
                reportEntry(invokedObject, className, methodName, parameters, exception, returnValue, businessTransaction, entryPointId);
                node.setRegistrationPending(true);
            }
        }
    }

    /**
     * Mirrors onMethodEndTracked's counterpart: it finds the current node, optionally resolves it,
     * and records metrics and snapshot data only when node.isEqualTo(returnValue). The finally
     * block guarantees the current node is cleared for that matching call, even after an early
     * return.
     */
    public void onMethodEndTracked(Object returnValue, Object invokedObject,
                                   String className, String methodName,
                                   Object[] parameters, Throwable exception,
                                   Object hostTransactionInfo,
                                   int entryPointId) {
        Level logLevel = logger.getEffectiveLevel();
        boolean debugOn = Level.DEBUG.isGreaterOrEqual(logLevel);
        boolean traceOn = Level.TRACE.isGreaterOrEqual(logLevel);

        TransactionMonitor c = AgentContext.getTransactionMonitor();

        if (traceOn) {
            logger.trace(strings[20] + (invokedObject != null ? invokedObject.toString() : strings[21]) +
                    strings[19] +
                    (returnValue != null ? returnValue.toString() : strings[21]) +
                    strings[32] + className +
                    strings[26] + methodName +
                    strings[28] + Integer.toString(entryPointId));
        }
        TransactionContext businessTransaction = c.getThreadState().getTransactionContext();
        TransactionRecord transactionRecord = c.getTransactionRecord();
        // No transaction at all. An exit may still be reported, and any exception is sent to the
        // error reporter with a null tag, because no node exists to supply one.
        if (businessTransaction == null && transactionRecord == null) {
            if (shouldReportExit(entryPointId) && c.isReportingEnabled()) {
                reportEntry(invokedObject, className, methodName, parameters, exception, hostTransactionInfo, null, entryPointId);
            }
            if (exception != null) {
                c.getErrorReporter().report(ErrorEventFactory.create(exception, null));
            }

            if (debugOn) {
                logger.debug(strings[22] + className + strings[30] + methodName);
            }

            return;
        }

        TransactionSnapshotContext ctx = businessTransaction;
        if (businessTransaction == null) {
            ctx = transactionRecord;
        }
        TransactionNode node = ctx.getCurrentNode();
        if (debugOn) {
            logger.debug(strings[27] + (node != null ? node.toString() : strings[21]));
        }

        // No node means the begin hook never created one, or cleared it after a skip or an
        // unresolved backend. There is nothing to finish.
        if (node == null) {
            if (debugOn) {
                logger.debug(strings[25]);
            }

            return;
        }
        // Embedded mode is decided per exit point type and changes which branch
        // createSnapshotExitCall takes.
        boolean isCoherenceEmbeddedMode = AgentMode.isEmbeddedMode(getExitPointType());
        // Cleared only on the unresolved-at-end path. The finally block reads it so that a node
        // which never resolved is not published.
        boolean shouldRemoveNode = true;
        try {
            // shouldFinishOnEnd lets a subclass defer backend resolution until the method returns,
            // when the return value and exception are known. It is false by default.
            if (shouldFinishOnEnd(node) && node.getBackendFQN() == null && node.getExitCallInfo() == null) {
                if (!finishExitCall(node, invokedObject, className, methodName, parameters,
                        exception, hostTransactionInfo, ctx)) {
                    if (shouldReportExit(entryPointId)) {
                        reportEntryOrExit(businessTransaction, node, invokedObject, className, methodName, parameters,
                                exception, hostTransactionInfo, entryPointId);
                    }
                    // The context's pending exit calls are dropped, so an unresolved call leaves
                    // nothing behind in the snapshot. The return still passes through the finally
                    // block below.
                    if (businessTransaction != null) {
                        businessTransaction.clearExitCalls();
                    }
                    shouldRemoveNode = false;
                    if (debugOn) {
                        logger.debug(strings[29]);
                    }
                    return;
                }
            }

            ErrorInfo ei = null;
            SnapshotExitCall snapCall = null;
            if (shouldReportExit(entryPointId)) {
                reportEntryOrExit(businessTransaction, node, invokedObject, className, methodName, parameters,
                        exception, hostTransactionInfo, entryPointId);
            }

            // Only the invocation whose return value matches the node records timing. markEnd must
            // come before getTimeTaken, which measures up to that end mark.
            if (node.isEqualTo(returnValue)) {
                try {
                    node.markEnd();
                    int timeTaken = node.getTimeTaken();
                    if (exception != null) {
                        ei = ErrorEventFactory.create(exception, node.getTag());
                    }
                    // Metrics, the error event and the SnapshotExitCall are produced only for exit
                    // point types that support snapshots. Otherwise snapCall stays null for the
                    // network reporter.
                    if (isSnapshotSupported()) {
                        recordExitCallDetails(invokedObject, className, methodName, parameters, exception, hostTransactionInfo,
                                businessTransaction, transactionRecord, node, logLevel, ei, timeTaken);

                        snapCall = createSnapshotExitCall(
                                    invokedObject, className, methodName, parameters, exception,
                                    hostTransactionInfo, businessTransaction, transactionRecord, ctx, node,
                                    isCoherenceEmbeddedMode, timeTaken, ei, logLevel);
                    }
                    NetworkReporter reporter = c.getNetworkReporter();
                    if (reporter.isEnabled()) {
                        reporter.reportSnapshot(node, snapCall, node.getExitCallInfo());
                    }

                    // Tells the context that the exit call ended, with a flag saying whether it
                    // failed, so it can update its own exit-call state.
                    if(c.isExitCallTrackingEnabled()) {
                        ctx.onExitCallEnd(exception != null, businessTransaction);
                    }
                } catch (Throwable t) {
                    logger.error(strings[23] +
                            MethodExecutionEnvironment.toString(invokedObject, className, methodName, parameters, exception, hostTransactionInfo)
                            + strings[34] + getExitPointType() + strings[33] + businessTransaction,
                            t);
                }
            }
        } finally {
            // The cleanup runs on every exit path, including the early return above. Clearing the
            // current node lets the next outermost call on this thread start a new node.
            if (node.isEqualTo(returnValue)) {
                if (traceOn) {
                    logger.trace(strings[31] + ctx.toString());
                }
                ctx.setCurrentNode((TransactionNode) null);
                EumTransactionManager.triggerServerSnapshot(businessTransaction);
                ExitCallPublisher publisher = c.getThreadState().getExitCallPublisher();
                // Publishing needs snapshot support, an enabled publisher, the monitor's consent
                // for this transaction and a node that was not abandoned as unresolved.
                if (isSnapshotSupported() && publisher.isEnabled() && c.shouldPublishExitCall(businessTransaction)
                        && shouldRemoveNode) {
                    publisher.publish(node);
                }
            }
        }

        if (traceOn) {
            logger.trace(strings[24]);
        }

    }

    /**
     * Runs in a fixed order: metrics first, then the subclass hook (only when a context exists),
     * then the error report (only when an exception was thrown). The error event ei was already
     * built by the caller.
     */
    private void recordExitCallDetails(Object returnValue, String className,
            String methodName, Object[] parameters,
            Throwable exception, Object hostTransactionInfo,
            TransactionContext businessTransaction,
            TransactionRecord transactionRecord, TransactionNode node,
            Level logLevel, ErrorInfo ei, int timeTaken) {
        if (Level.TRACE.isGreaterOrEqual(logLevel)) {
            logger.trace(strings[17] + businessTransaction +
                    strings[18] +
                    MethodExecutionEnvironment.toString(returnValue, className, methodName, parameters, exception,
                            hostTransactionInfo) + "");
        }


        reportExitMetrics(businessTransaction, node, transactionRecord, returnValue, className, methodName, parameters, exception, hostTransactionInfo,
                timeTaken, logLevel);

        if (businessTransaction != null) {
            onExitCall(businessTransaction, returnValue, className, methodName, parameters, exception, hostTransactionInfo,
                    node.isAsync());
        }


        if (exception != null) {
            AgentContext.getTransactionMonitor().getErrorReporter().report(ei);
        }
    }

    /**
     * Picks at most one of four branches, and only for a node with a known backend in a correlated
     * context. In embedded mode it also requires that no snapshot be in progress, unless the node
     * is forced. Example: suppose exitCallThresholdMs were 100, and a local 120 ms call in a
     * non-embedded context that is not snapshotting. Branch one fails because the context is not
     * snapshotting, branch two needs embedded mode, so branch three takes a snapshot from the
     * context.
     */
    private SnapshotExitCall createSnapshotExitCall(Object returnValue,
            String className, String methodName, Object[] parameters,
            Throwable exception, Object hostTransactionInfo,
            TransactionContext businessTransaction,
            TransactionRecord transactionRecord, TransactionSnapshotContext ctx,
            TransactionNode node, boolean isCoherenceEmbeddedMode,
            int timeTaken, ErrorInfo ei, Level logLevel) {
        SnapshotExitCall snapCall = null;
        TransactionMonitor c = AgentContext.getTransactionMonitor();
        if ((node.getBackendFQN() != null) &&
                (!ctx.isCorrelationDisabled()) && (!isCoherenceEmbeddedMode ||
                        (!ctx.isSnapshotInProgress() || (node.isSnapshotForced())))) {
            // The context is snapshotting, and the call is remote, slow enough or forced. A full
            // exit call is built and handed to the snapshot service.
            if ((businessTransaction != null) && businessTransaction.isSnapshotting()
                    && ((!node.isLocal()) || (timeTaken >= SnapshotConfig2.exitCallThresholdMs) || node.isSnapshotForced())) {
                snapCall = buildExitCall(businessTransaction, className, methodName, timeTaken, ei, node, transactionRecord);

                recordSnapshotCall(businessTransaction, returnValue, className, methodName,
                        parameters, exception, hostTransactionInfo, snapCall, node, logLevel);
                ctx.clearExitCalls();
            } else if (isCoherenceEmbeddedMode && ((exception != null) ||
                    (timeTaken >= SnapshotConfig2.exitCallThresholdMs) || (node.isSnapshotForced()))) {
                snapCall = buildExitCall(businessTransaction, className, methodName, timeTaken, ei, node, transactionRecord);
                ctx.clearExitCalls();
            } else if ((!isCoherenceEmbeddedMode) && (
                    (exception != null) || getExitPointType() == TransactionExitPointType.JMS ||
                            getExitPointType() == TransactionExitPointType.CUSTOM_ASYNC ||
                            (timeTaken >= SnapshotConfig2.exitCallThresholdMs) || node.isSnapshotForced())) {
                snapCall = ctx.createSnapshot(true);
                ctx.completeExitCall(ei);
                ctx.clearExitCalls();
            } else if (!isCoherenceEmbeddedMode && (businessTransaction == null) &&
                    (transactionRecord != null) && !node.isLocal()) {
                // No transaction context: complete the exit call on the transaction record
                ctx.completeExitCall(ei);
                ctx.clearExitCalls();
            }
        }

        // Timing properties are merged in before reporting. A deferred exit call on the context
        // suppresses reportSnapshot, but the caller still receives the object.
        if (snapCall != null) {
            applyTimingProperties(snapCall, node);

            if(!ctx.isExitCallDeferred()) {
                reportSnapshot(node, returnValue, className, methodName, parameters, exception, hostTransactionInfo,
                        snapCall);
            }
            // Only embedded mode keeps the call on the context. In that mode, when AgentMode.flags
            // is nonzero, it also falls through to clear the pending exit calls of a snapshotting
            // transaction.
            if(!isCoherenceEmbeddedMode) {
                return snapCall;
            }
            ctx.addExitCall(snapCall);
            if(AgentMode.flags == 0)
                return snapCall;
        }
        // Reached when no snapshot call was built, or in embedded mode with AgentMode.flags
        // nonzero.
        if (businessTransaction != null && businessTransaction.isSnapshotting()) {
            businessTransaction.clearExitCalls();
        }
        return snapCall;
    }

    /**
     * A result set given as host info gets the exit call attached by recordSnapshotCall.
     */
    private boolean isUsable(Object hostTransactionInfo) {
        return ResultSetChecks.isResultSet(hostTransactionInfo);
    }

    /**
     * Hands the exit call to the snapshot service and, for a result-set host object, attaches the
     * call to it through JdbcExitTracker.
     */
    private void recordSnapshotCall(TransactionContext businessTransaction,
                                    Object returnValue, String className, String methodName, Object[] parameters,
                                    Throwable exception, Object hostTransactionInfo,
                                    SnapshotExitCall snapCall,
                                    TransactionNode node, Level logLevel) {
        TransactionMonitor c = AgentContext.getTransactionMonitor();
        c.getSnapshotService().addExitCall(businessTransaction, snapCall, getExitPointType(), node);
        if (Level.DEBUG.isGreaterOrEqual(logLevel)) {
            logger.debug(strings[9] +
                 MethodExecutionEnvironment.toString(returnValue, className, methodName, parameters, exception, hostTransactionInfo) +
                    strings[10] +
                    snapCall.getTimeTakenInMillis() + strings[8] + getExitPointType()
                    );
        }

        if (isUsable(hostTransactionInfo)) {
            JdbcExitTracker.attachExitCall(hostTransactionInfo, snapCall);
        }
    }

    /**
     * Fills a new SnapshotExitCall from the node and the interceptor's type hooks. Error count is
     * 1 when ei is present and 0 otherwise, and timing is set only when isSnapshotEnabled.
     */
    private SnapshotExitCall buildExitCall(TransactionContext businessTransaction, String className, String methodName, int timeTaken, ErrorInfo ei, TransactionNode node, TransactionRecord transactionRecord) {
        SnapshotExitCall snapCall;
        int flag = AgentMode.flags;
        boolean reportDetailedTime = node.reportsDetailedTime();
        snapCall = new SnapshotExitCall();
        if (ei != null) {
            snapCall.setErrorCount(1);
            snapCall.setErrorDetails(describeError(ei));
        }

        String snapshotSeqCounter;
        StringBuilder sb = new StringBuilder();
        // The class and method names are joined with no separator. For example, "a.b.Dao" and
        // "query" give "a.b.Daoquery".
        sb.append(className).append(methodName);
        snapCall.setCallingMethod(sb.toString());
        int counter = node.getSequenceCounter();

        if (businessTransaction != null) {
            snapshotSeqCounter = businessTransaction.getSnapshotSequencePrefix();
            if (snapshotSeqCounter != null) {
                // The builder still holds the calling method, so it is emptied before the sequence
                // counter is built. With prefix "P" and counter 3 the result is "P3". When
                // AgentMode.flags is nonzero, that value is overwritten with the plain "3".
                sb.setLength(0);
                sb.append(snapshotSeqCounter).append(counter);
                snapCall.setSnapshotSequenceCounter(sb.toString());
                if(flag != 0)
                    snapCall.setSnapshotSequenceCounter(String.valueOf(counter));
            }
            else {
                snapCall.setSnapshotSequenceCounter(String.valueOf(counter));
            }
        } else {
            snapCall.setSnapshotSequenceCounter(String.valueOf(counter));
        }
        if (isSnapshotEnabled()) {
            // For a node reporting detailed time, timeTaken is stored as nanos and converted with
            // TimeFormatter.toMillis. When AgentMode.flags is nonzero, the millis field is
            // overwritten with the raw value.
            if (reportDetailedTime) {
                snapCall.setTimeTakenInNanos(timeTaken);
                snapCall.setTimeTakenInMillis((int) TimeFormatter.toMillis(timeTaken));
                if(flag != 0)
                    snapCall.setTimeTakenInMillis((int) timeTaken);
            } else {
                snapCall.setTimeTakenInMillis((int) timeTaken);
            }
        }
        snapCall.setToComponentId(node.getToComponentId());
        snapCall.setType(getExitPointType());
        snapCall.setExitPointName(getExitPointName());
        snapCall.setCustomExitPointId(getCustomExitPointId(node));
        snapCall.setNestedAsyncCalls(node.getNestedAsyncCalls());
        return snapCall;
    }

    /**
     * Hook for the error text on the snapshot call. By default it is the error's own details.
     */
    protected String describeError(ErrorInfo ei) {
        return ei.getDetails();
    }

    /**
     * No-op hook that recordExitCallDetails calls only when a TransactionContext exists. The final
     * argument receives node.isAsync().
     */
    protected void onExitCall(TransactionContext businessTransaction, Object invokedObject, String className,
                              String methodName, Object[] parameters, Throwable exception, Object returnValue, boolean isExitable) {

    }

    public abstract int getInterceptorId();

    /**
     * Name of the interceptor
     */
    public abstract String getName();


    /**
     * interceptor description.
     */
    public abstract String getDescription();

    /**
     * Decides from the exit point config alone. A disabled type is always skipped. A snapshot-only
     * type is skipped unless a context exists and is snapshotting, and it is skipped even then
     * when snapshots are disabled for the type. Every other case proceeds.
     */
    protected boolean shouldSkip(TransactionContext businessTransaction) {
        if (AgentContext.getTransactionMonitor().getExitPointConfig().isDisabled(getExitPointType())) {
            return true;
        }
        else if (AgentContext.getTransactionMonitor().getExitPointConfig().isSnapshotOnly(getExitPointType())) {
            if (businessTransaction == null || !businessTransaction.isSnapshotting()) {
                if (logger.isTraceEnabled()) {
                    logger.trace(strings[0] + getExitPointType() + "");
                }
                return true;
            }
            else if (AgentContext.getTransactionMonitor().getExitPointConfig().isSnapshotDisabled(getExitPointType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the node ended up resolved. A null handler means the subclass cannot handle
     * this call.
     */
    private boolean finishExitCall(TransactionNode node, Object targetObject,
            String class1, String method, Object[] parameters,
            Throwable exception, Object hostTransactionInfo,
            TransactionSnapshotContext businessTransaction) {
        ExitCallResult exitCallResultHandler = createExitCallHandler(targetObject, class1, method, parameters,
                exception, hostTransactionInfo, businessTransaction, node);
        if (exitCallResultHandler == null) {
            return false;
        }
        exitCallResultHandler.handleExitCall(targetObject, class1, method, parameters,
                exception, hostTransactionInfo, businessTransaction, node);
        // An overflow backend always defers the node. If that backend is not registered yet,
        // resolution fails; otherwise the node adopts it before normal resolution.
        if (node.getExitCallInfo() != null && node.getExitCallInfo().isOverflowBackend()) {
            node.setDeferred(true);
            if (!node.getExitCallInfo().isOverflowBackendRegistered()) {
                return false;
            }

            node.setBackend(node.getExitCallInfo().getOverflowBackend());
        }
        BackendResolver.resolve(node);
        return node.isResolved();

    }

    /**
     * Default is NOT_SET, meaning no custom id. A subclass that returns a positive id must also
     * override getCustomDisplayName, because reportExitMetrics then calls it.
     */
    protected long getCustomExitPointId(TransactionNode node) {
        return NOT_SET;
    }

    protected String getCustomDisplayName(TransactionNode node) {
        // The default throws, so it must never be reached unless a subclass supplies a positive
        // custom id together with an override.
        throw new IllegalStateException(strings[7] + getExitPointType() + strings[6] + getExitPointName());
    }

    private boolean hasCustomExitPointId(TransactionNode node) {
        return getCustomExitPointId(node) != NOT_SET;
    }

    /**
     * Captures the exit call for the record-only path. Detail capture is off for snapshot-only
     * types and otherwise follows isSnapshotEnabled.
     */
    private ExitCallId buildExitInfo(TransactionNode node, Throwable exception, int timeTaken,
            String backendFQN, ExitCallInfo remoteAgentInfo) {
        ExitCallId id = new ExitCallId();
        id.exitPointType = getExitPointType();
        id.customExitPointId = getCustomExitPointId(node);
        id.exitPointName = getExitPointName();
        id.hasCustomExitPointId = hasCustomExitPointId(node);
        id.toComponentId = backendFQN;
        id.info = remoteAgentInfo;
        id.hasError = exception != null;
        id.timeTaken = timeTaken;
        id.captureDetails = AgentContext.getTransactionMonitor().getExitPointConfig().isSnapshotOnly(getExitPointType()) ? false : isSnapshotEnabled();
        return id;
    }

    /**
     * With only a record, it attaches an ExitCallId to the node while the record is capturing and
     * stops there. With a context it feeds the transaction's exit-call stats and the global
     * backend metrics. The two labelled blocks decide which recorders run. Any failure is logged
     * as a warning and the method returns normally.
     */
    protected void reportExitMetrics(TransactionContext businessTransaction,
                                     TransactionNode node, TransactionRecord transactionRecord,
                                     Object returnValue, String className, String methodName, Object[] parameters,
                                     Throwable exception, Object hostTransactionInfo,
                                     int timeTaken, Level logLevel) {
        int flag = AgentMode.flags;
        // On this path node.setContext is the only effect, and no statistics are updated.
        if (businessTransaction == null && transactionRecord != null) {
            if (node != null) {
                if (transactionRecord.isCapturing()) {
                    node.setContext(buildExitInfo(node, exception, timeTaken, node.getBackendFQN(), node.getExitCallInfo()));
                }
            }
            return;
        }
        try {
            String backendFQN = node.getBackendFQN();

            List splitComponents = businessTransaction
                    .getSplitComponents();
            BusinessTransaction2 bt = businessTransaction
                    .getBusinessTransaction();
            if (bt != null) {
                // Hotspot collection follows the same rule as captureDetails in buildExitInfo: it
                // is off for snapshot-only types and otherwise follows isSnapshotEnabled.
                boolean isExitCallHotspotEnabled = AgentContext.getTransactionMonitor()
                        .getExitPointConfig().isSnapshotOnly(getExitPointType())?false:isSnapshotEnabled();
                metrics:
                {
                    if (backendFQN != null) {
                        backendMetrics:
                        {
                            // Custom types with any id other than NOT_SET take the custom path. An
                            // id of 0 counts as custom but uses getExitPointName, and only ids
                            // above 0 call getCustomDisplayName.
                            if (getExitPointType() == TransactionExitPointType.CUSTOM && hasCustomExitPointId(node)) {
                                String displayName =  getCustomExitPointId(node) > 0 ? getCustomDisplayName(node) : getExitPointName();
                                bt.getExitCallStats().recordCustomExitCall(businessTransaction,
                                        backendFQN, getExitPointType(), splitComponents,
                                        displayName, isExitCallHotspotEnabled,
                                        timeTaken, exception != null, node.reportsDetailedTime(), node, node.isAsync());
                                AgentContext.getTransactionMonitor().getBackendMetrics().recordCustomExitCall(businessTransaction, backendFQN, getExitPointType(),
                                        splitComponents, displayName,
                                        isExitCallHotspotEnabled,
                                        timeTaken, exception != null, node.reportsDetailedTime(), node, node.isAsync());

                                // With AgentMode.flags zero, a custom call is recorded only as
                                // custom. Otherwise it is also recorded as a regular exit call
                                // below.
                                if(flag == 0)
                                    break backendMetrics;
                            }

                            bt.getExitCallStats().recordExitCall(businessTransaction,
                                    backendFQN, getExitPointType(),
                                    getExitPointName(), splitComponents,
                                    isExitCallHotspotEnabled,
                                    timeTaken, exception != null, node.reportsDetailedTime(), node, node.isAsync());
                            AgentContext.getTransactionMonitor().getBackendMetrics().recordExitCall(businessTransaction,
                                    splitComponents,
                                    backendFQN, getExitPointType(),
                                    getExitPointName(),
                                    isExitCallHotspotEnabled, timeTaken,
                                    exception != null, node.reportsDetailedTime(), node,
                                    node.isAsync());
                            if (node.getNote() != null) {
                                AgentContext.getTransactionMonitor().getExitCallLog().record(getExitPointType(), getExitPointName(), timeTaken, (exception != null));
                            }
                        }

                        // A synchronous call with a known backend ends here. Async calls also
                        // update the backend health reporter, and when AgentMode.flags is nonzero
                        // they fall through to the remote-info recording.
                        if(!node.isAsync()) {
                            break metrics;
                        }
                        AgentContext.getTransactionMonitor().getBackendHealthReporter().record(backendFQN, getExitPointType(), getExitPointName(), isExitCallHotspotEnabled, timeTaken, exception != null, node.reportsDetailedTime());
                        if(flag == 0)
                            break metrics;
                    }


                    // The current node is still the node being ended, because onMethodEndTracked
                    // clears it only later, in its finally block. This path is reached when the
                    // backend FQN is null, or through the async fall-through.
                    ExitCallInfo remoteAgentInfo = businessTransaction
                            .getCurrentNode()
                            .getExitCallInfo();
                    if (remoteAgentInfo != null) {
                        if (getExitPointType() == TransactionExitPointType.CUSTOM && hasCustomExitPointId(node)) {
                            String displayName =  getCustomExitPointId(node) > 0 ? getCustomDisplayName(node) : getExitPointName();
                            bt.getExitCallStats().recordCustomExitCall(businessTransaction,
                                    remoteAgentInfo,
                                    getExitPointType(), splitComponents,
                                    displayName,
                                    isExitCallHotspotEnabled,
                                    timeTaken, exception != null, node.reportsDetailedTime(), node, node.isAsync());
                            // With AgentMode.flags nonzero, a custom remote call is counted twice,
                            // once as custom and once as a regular exit call.
                            if(flag != 0) {
                                bt.getExitCallStats().recordExitCall(businessTransaction,
                                        remoteAgentInfo,
                                        getExitPointType(),
                                        getExitPointName(),
                                        splitComponents,
                                        isExitCallHotspotEnabled, timeTaken,
                                        exception != null, node.reportsDetailedTime(), node,
                                        node.isAsync());
                            }
                        } else {
                            bt.getExitCallStats().recordExitCall(businessTransaction,
                                    remoteAgentInfo,
                                    getExitPointType(),
                                    getExitPointName(),
                                    splitComponents,
                                    isExitCallHotspotEnabled, timeTaken,
                                    exception != null, node.reportsDetailedTime(), node,
                                    node.isAsync());
                        }
                    }
                }

                if (Level.DEBUG.isGreaterOrEqual(logLevel)) {
                    logger.debug(strings[3] + bt +
                            strings[5] + isExitCallHotspotEnabled);
                }
            }

        }
        catch (Throwable t) {
            logger.warn(strings[2] +
                    MethodExecutionEnvironment.toString(transactionRecord, className, methodName, parameters, exception,
                            hostTransactionInfo) +
                    strings[4] + getExitPointType() +
                    strings[1] + businessTransaction, t);
        }

    }

    /**
     * Defaults to the snapshot-support flag. Subclasses may narrow it, which changes the timing
     * set in buildExitCall and the hotspot and capture flags.
     */
    protected boolean isSnapshotEnabled() {
        return isSnapshotSupported();
    }

    /**
     * Default false, so backend resolution happens only in the begin hook.
     */
    protected boolean shouldFinishOnEnd(TransactionNode node) {
        return false;
    }

    /**
     * Triggered only from the begin hook outside a transaction. Stack dumps run when the feature
     * flag named by strings[36] is on and the type is not snapshot-only. Any failure is logged at
     * debug level and swallowed, so instrumentation never throws from here.
     */
    protected void flushIfNeeded() {
        try {
            if (AgentContext.getTransactionMonitor().getFeatureFlags().isEnabled(
                    strings[36]) && !AgentContext.getTransactionMonitor().getExitPointConfig().isSnapshotOnly(getExitPointType())) {
                StackDumpScheduler.dumpStackTraces();
            }
        } catch (Throwable t) {
            logger.debug(strings[35], t);
        }
    }

    /**
     * Whether exit calls of this type are snapshotted.
     */
    protected abstract boolean isSnapshotSupported();

    /**
     * Whether the begin hook should try to resolve the backend for the node.
     */
    protected abstract boolean shouldFinish(TransactionNode node);

    /**
     * Returns the handler that fills in the node's exit-call info, or null when this call cannot
     * be handled.
     */
    protected abstract ExitCallResult createExitCallHandler(Object targetObject, String class1, String method,
            Object[] parameters, Throwable exception, Object hostTransactionInfo,
            TransactionSnapshotContext businessTransaction, TransactionNode node);

    /**
     * Whether the entry should be reported.
     */
    protected abstract boolean shouldReportEntry(int entryPointId);

    /**
     * Whether the exit should be reported.
     */
    protected abstract boolean shouldReportExit(int entryPointId);

    /**
     * Subclass reporting hook, called both inside transactions and outside them, with a null
     * context in the latter case.
     */
    protected abstract void reportEntry(Object invokedObject, String className, String methodName, Object[] parameters,
                                       Throwable exception, Object returnValue, TransactionContext businessTransaction, int entryPointId);

    protected abstract void reportSnapshot(TransactionNode callNode, Object returnValue, String className,
            String methodName, Object[] parameters, Throwable exception, Object hostTransactionInfo, SnapshotExitCall snapCall);

    /**
     * Every exit point config lookup, snapshot type and metric key in this class is keyed by this
     * value.
     */
    protected abstract TransactionExitPointType getExitPointType();

    /**
     * The type's display name, passing the type itself as the second argument of
     * EnumUtil.toDisplayName.
     */
    protected String getExitPointName() {
        TransactionExitPointType exitPointType = getExitPointType();
        return EnumUtil.toDisplayName(exitPointType, exitPointType);
    }

    /**
     * A fixed priority shared by all subclasses that do not override it.
     */
    public int getPriority() {
        return 6000;
    }

   /**
    * Adds the node's timing values as name-value properties and keeps any existing ones. It does
    * nothing unless the start or end offset is positive. Only positive values are written: for
    * example, start offset 5, end offset 40 and everything else 0 add exactly two entries.
    */
   private void applyTimingProperties(SnapshotExitCall snapCall, TransactionNode node) {
        if(snapCall == null || node == null || (node.getStartOffset() <= 0 && node.getEndOffset() <= 0)) {
            return;
        }
        Map propertiesMap;
        NameValuePair[] properties = snapCall.getProperties();
        if(properties != null) {
            propertiesMap = NameValuePair.convertNameValuePairsToMap(properties);
        }
        else {
            propertiesMap = new HashMap<String, String>();
        }
        if(node.getStartOffset() > 0) {
            propertiesMap.put(strings[16], Long.toString(node.getStartOffset()));
        }
        if(node.getTransferSize() > 0) {
            propertiesMap.put(strings[12], Long.toString(node.getTransferSize()));
        }
        if(node.getSetupDuration() > 0) {
            propertiesMap.put(strings[14], Long.toString(node.getSetupDuration()));
        }
        if(node.getEndOffset() > 0) {
            propertiesMap.put(strings[11], Long.toString(node.getEndOffset()));
        }
        if(node.getReceiveDuration() > 0) {
            propertiesMap.put(strings[13], Long.toString(node.getReceiveDuration()));
        }
        if(node.getSendDuration() > 0) {
            propertiesMap.put(strings[15], Long.toString(node.getSendDuration()));
        }
        // The map is converted back to an ordered array, so merged properties come out in a fixed
        // order.
        snapCall.setProperties(NameValuePair.convertMapToOrderedNameValuePairs(propertiesMap));
    }

    static {
        // Static initializers run in textual order, so the logger is assigned before the strings
        // table below is built. This block must not read that table.
        logger = Logger.getLogger(decodeString(stringToChars("")));
    }

    /**
     * First decoding step: a one-char string has its char XORed with 0x3c.
     */
    private static char[] stringToChars(String input) {
        // toCharArray gives a fresh array, so later in-place edits never touch the string
        // argument.
        char[] arrA = input.toCharArray();
        if (arrA.length == 1){
            arrA[0] = (char)((int)arrA[0] ^ (int)60);
        }
        return arrA;

    }

    /**
     * XORs each char with a rotating five-value key and interns the result.
     */
    private static String decodeString(char[] input) {
        int len;
        int i = 0;
        // arr aliases the input array, so each char is rewritten in place. The key is chosen by i
        // % 5, and index 7, for example, uses case 2.
        char[] arr = input;
        for (len = arr.length; (len) > (i); i++) {
            char curr = arr[i];
            switch (i % 5) {
                case 0:
                    curr = (char)((int)curr ^ (int)82);
                    break;
                case 1:
                    curr = (char)((int)curr ^ (int)50);
                    break;
                case 2:
                    curr = (char)((int)curr ^ (int)20);
                    break;
                case 3:
                    curr = (char)((int)curr ^ (int)67);
                    break;
                default:
                    curr = (char)((int)curr ^ (int)60);
                    break;
            }
            arr[i] = curr;
        }
        // Interning makes equal decoded results share one String instance.
        return new String(arr).intern();
    }

    /**
     * Message fragments for the log calls above, looked up by index. Reordering or removing
     * entries changes every message that uses the affected indices.
     */
    private static final String[] strings = new String[] {
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
    };


}
