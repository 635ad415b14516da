/*
 * Starts, resumes and ends monitored transactions keyed by string correlation ids, on top of the
 * registry and per-thread context reached through TransactionMonitorService4. A start creates a
 * TransactionContext2, registers it under a key, makes it the thread's current transaction and
 * configures it. A resume looks up a registered parent, records an async exit call on it and
 * starts a child transaction under the key that call returns. Detail, property and error calls
 * then act on the thread's current transaction. Ending completes the tracker, unregisters the
 * context and marks it inactive. keyedTransactions remembers ids whose start failed, and the
 * per-thread suppressed flag mutes detail and property calls after such a resume; the delegate
 * keeps the start and finish counts.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticsState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEventFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.SnapshotIdUtil;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.Map;

/**
 * Starts, resumes and ends transactions by correlation id and attaches errors,
 * details and properties to the current transaction.
 */
@Deprecated
public class TransactionFacade implements ErrorSubsystem {

    private static final Logger LOG = Logger.getLogger(decodeString(decodeChars("")));
    /**
     * Shared exit point type set on the tracker of every transaction that the start and resume
     * methods create.
     */
    private static final ExitPointType defaultExitPoint = ExitPointTypeFactory.create();
    /**
     * Correlation ids whose transaction could not be started, so that a later end or resume
     * of them is ignored quietly.
     */
    private final ConcurrentKeyedMap<String, String> keyedTransactions = new BoundedCache<String, String>(5000, lookupStrings[19], lookupStrings[20]);
    /**
     * Exit call of the transaction resumed on the current thread (if any).
     */
    private static final ThreadLocalStore<SnapshotExitCall> currentExitCall = new ThreadLocalStore<SnapshotExitCall>();
    /**
     * Receives this facade at construction and records each start, resume, finish and end; the
     * start and finish counts come from here, and reset clears it.
     */
    private final TransactionCacheService delegate;
    /**
     * Per-thread flag. A resume of a remembered failed id sets it to true, and a resume that
     * succeeds sets it back to false; while it is true, reportDetail, addProperty and
     * addProperties return false without touching the transaction.
     */
    private final ThreadLocalStore<Boolean> suppressed = new SuppressionFlag();
    /**
     * Log texts and cache parameters, used by index. Being static, the array is filled before any
     * instance exists, which the keyedTransactions initializer depends on for indexes 19 and 20.
     */
    private static final String[] lookupStrings = {decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

    /**
     * The cache service gets this facade and is sized from the context parameters.
     */
    public TransactionFacade(IConfigManager cm, Scheduler scheduler, Map<String, String> contextParams) {
        delegate = new TransactionCacheService(this, cm, scheduler, contextParams);
    }

    /**
     * Same as the map-based constructor, but capacity and entry lifetime are given directly.
     */
    public TransactionFacade(IConfigManager cm, Scheduler scheduler, final int capacityHint, final int timeToLiveInSeconds) {
        delegate = new TransactionCacheService(this, cm, scheduler, capacityHint, timeToLiveInSeconds);
    }

    public int getStartedCount() {
        return delegate.getStartedCount();
    }

    public int getFinishedCount() {
        return delegate.getFinishedCount();
    }

    /**
     * Reset the state of this class.
     */
    public void reset() {

        // Clears the delegate, the remembered failed ids and then the thread-local state kept for
        // all threads, so no thread keeps a stale exit call or suppression flag.
        delegate.reset();
        keyedTransactions.clear();
        try {
            currentExitCall.clearAll();
        } catch (ReflectionException e) {
            // Only unexpected reflection failures are logged, and reset goes on to the remaining
            // steps either way.
            if ( !e.isExpected() )
                LOG.warn(lookupStrings[6], e);
        }
        InterceptionGuard.reset();
        try {
            suppressed.clearAll();
        } catch (ReflectionException e) {
            if ( !e.isExpected() )
                LOG.warn(lookupStrings[7], e);
        }
    }
    public void flush() {
    }

    /**
     * Same as the full variant, with a config refresh requested.
     */
    public String startEntryTransaction(String correlationId, String applicationName, boolean ignored) {
        return startEntryTransactionWithOptions(correlationId, applicationName, ignored, true);
    }

    public String startEntryTransactionWithOptions(String correlationId, String applicationName, boolean debug, boolean configUpdate) {
        // An id that is still registered is ended first, so a new start never sits on top of an
        // old active context under the same lookup.
        if (TransactionMonitorService4.getRegistry().lookup(correlationId) != null) {
            LOG.info(lookupStrings[16]);
            endTransaction(correlationId, debug);
        }

        // A null result means no transaction could be created for this id.
        TransactionContext2 tc2 = InterceptionGuard.createTransaction(correlationId, true);

        if (tc2 == null) {
            // Ids with the prefix at index 18 are remembered, key and value both the id. A later
            // end or resume of that id then returns false with an info log, not a warning.
            if (correlationId.startsWith(lookupStrings[18])) {
                keyedTransactions.put(correlationId, correlationId);
                LOG.info(lookupStrings[17]);
                return null;
            }

            LOG.warn(lookupStrings[15] + correlationId + "");
            return null;
        }
        tc2.setConfigRefresh(configUpdate);
        // A debug transaction gets a cache map helper and the debug flag, but it becomes current
        // and started only when AgentFlags.counter is non-zero. A non-debug transaction always
        // becomes current and started.
        if (debug){
            tc2.setCacheMapUtil(new CacheMapUtil(tc2));
            tc2.setDebugEnabled(true);
            if(AgentFlags.counter!= 0) {
                TransactionMonitorService4.getContext().setCurrentTransaction(tc2);
                TransactionMonitorService4.getContext().markStarted(tc2);
            }
        } else {
            TransactionMonitorService4.getContext().setCurrentTransaction(tc2);
            TransactionMonitorService4.getContext().markStarted(tc2);
        }
        tc2.getTracker().setExitPointType(defaultExitPoint);
        // The context is registered under applicationName, and later lookups by key find it under
        // that name.
        TransactionMonitorService4.getRegistry().register(tc2, applicationName);
        TransactionMonitorService4.getContext().configure(tc2, RootNodeKey.ROOT_DEFAULT);
        if (debug) {
            TransactionMonitorService4.getContext().getDebugTracker().begin(tc2);
        }

        if (DiagnosticsState.enabled) {
            AHotspotInterceptor.startTransaction(tc2);
        }

        // Both id arguments get the same correlation id here; the last flag marks this as an entry
        // start.
        delegate.recordStart(correlationId, correlationId, debug, true);

        // Returns the caller's id, or null when no transaction was created.
        return correlationId;
    }

    /**
     * correlationId names the business transaction to join; com is the key the new exit-side
     * transaction is registered and ended under.
     */
    public String startExitTransaction(String correlationId, String com, boolean debug) {
            // Counter value read once on entry; it decides the debug start path and is the base
            // for the increment at the end.
            int i = AgentFlags.counter;
        // Check if it's already started
        if (TransactionMonitorService4.getRegistry().lookup(com) != null) {
            LOG.info(lookupStrings[2]);
            // The earlier transaction under this key is completed before a new one replaces it.
            completeTransaction(com, debug);
        }

        BusinessTransaction2 bt = InterceptionGuard.findBusinessTransaction(correlationId);
        
        // Without a business transaction, com is mapped to the correlation id. A later resume of
        // com then sets suppression, and a later end removes the entry, each returning false.
        if (bt == null) {
            // save the co for later (async continuations)
            keyedTransactions.put(com, correlationId);
            LOG.warn(lookupStrings[3] + correlationId + lookupStrings[0] + com + lookupStrings[1]);
            return null;
        }

        if (LOG.isDebugEnabled())
            LOG.debug(lookupStrings[4] + bt + "");

        // The context creates the transaction and makes it current; it is read back on the next
        // line.
        TransactionMonitorService4.getContext().startTransaction(bt);

        TransactionContext2 transaction = TransactionMonitorService4.getContext().getCurrentTransaction();
        transaction.getTracker().setExitPointType(defaultExitPoint);
        TransactionMonitorService4.getRegistry().register(transaction, com);
        TransactionMonitorService4.getContext().configure(transaction, RootNodeKey.ROOT_DEFAULT);
        // Debug mode begins debug tracking and then clears the current transaction. Later detail
        // or property calls on this thread therefore find nothing, and markStarted runs only if
        // the counter read on entry was non-zero.
        if (debug){
            transaction.setDebugEnabled(true);
            TransactionMonitorService4.getContext().getDebugTracker().begin(transaction);
            TransactionMonitorService4.getContext().clearCurrentTransaction();
            if(i!=0)
                TransactionMonitorService4.getContext().markStarted(transaction);
        }
        else
            TransactionMonitorService4.getContext().markStarted(transaction);
        if (DiagnosticsState.enabled) {
            AHotspotInterceptor.startTransaction(transaction);
        }

        // false marks an exit-side start, unlike the entry start.
        delegate.recordStart(correlationId, com, debug, false);

        // The counter is raised from the value read on entry, not reread, only when
        // AgentFlags.active is set.
        if (AgentFlags.active) {
            AgentFlags.counter = ++i;
        }

        // Returns the exit key, or null when no business transaction was found.
        return com;
    }

    /**
     * exitCorrelationId must name a registered parent. async becomes the detail of both the exit
     * call and the child, and properties go to the child's snapshot.
     */
    public boolean resumeTransaction(String exitCorrelationId, String async, Map<String, String> properties) {
        TransactionContext2 tc2 = TransactionMonitorService4.getRegistry().lookup(exitCorrelationId);

        if (tc2 == null) {
            String co = keyedTransactions.get(exitCorrelationId);

            // A remembered failed id turns on suppression for this thread, so the caller's later
            // detail and property calls are dropped quietly.
            if (co != null) {
                LOG.info(lookupStrings[23]);
                suppressed.set(true);
                return false;
            }

            LOG.warn(lookupStrings[21] + exitCorrelationId + lookupStrings[13] + lookupStrings[25]);
            return false;
        }

        TransactionContext2 asyncContext = TransactionMonitorService4.getContext().getCurrentTransaction();
        // A transaction still current on this thread is ended with no error. That also clears the
        // current exit call and the current transaction before the child takes over.
        if (asyncContext != null) {
            //we're already in an transaction, complete this transaction than start the new one
            LOG.warn(lookupStrings[24]);
            endTransactionWithError(null, null);
        }

        // A parent without a snapshot context is only noted in debug logs; the resume goes ahead.
        if (snapshotOf(tc2) == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(lookupStrings[22]);
            }
        }

        // The exit call is opened on the parent, and the key it returns becomes the child's
        // correlation id.
        String key = InterceptionGuard.startExitCall(tc2, async, TransactionExitPointType.CUSTOM_ASYNC);
        // Exposes the exit call via a thread-local so the detail string can be set later.
        currentExitCall.set(InterceptionGuard.getCurrentExitCall());
        // The exit call is closed straight away with a zero value; only the captured call object
        // stays reachable for reportDetail.
        InterceptionGuard.endExitCall(tc2, 0, TransactionExitPointType.CUSTOM_ASYNC, false);

        TransactionContext2 atc2 = InterceptionGuard.createTransaction(key, false);

        // When no child is created, the thread keeps the captured exit call and its earlier
        // suppression flag.
        if (atc2 == null) {
            return false;
        }
        TransactionMonitorService4.getRegistry().register(atc2, key);

        atc2.setDetail(async);
        // The parent id lets finishTransaction find the parent and pass errors up to it.
        atc2.setParentCorrelationId(exitCorrelationId);

        TransactionMonitorService4.getContext().setCurrentTransaction(atc2);
        atc2.getTracker().setExitPointType(defaultExitPoint);
        TransactionMonitorService4.getContext().configure(atc2, RootNodeKey.ROOT_DEFAULT);

        addProperties(properties);
        // Clears any suppression left from an earlier failed resume on this thread, so later
        // detail and property calls work again.
        suppressed.set(false);

        delegate.recordResume(atc2);

        return true;
    }

    /**
     * Returns false when suppressed, when detail is null or when no transaction is current.
     * Otherwise it sets the detail on the transaction and also on the exit call captured by the
     * last resume on this thread, if any.
     */
    public boolean reportDetail(String detail) {
        if (isSuppressed()) {
            return false;
        }

        if (detail == null) {
            return false;
        }

        TransactionContext2 tc2 = TransactionMonitorService4.getContext().getCurrentTransaction();

        if (tc2 == null) {
            return false;
        }

        tc2.setDetail(detail);

        SnapshotExitCall call = currentExitCall.get();

        if (call != null) {
            call.setDetailString(detail);
        }

        return true;
    }

    private boolean isSuppressed() {
            return suppressed.get();
    }

    /**
     * Returns true whenever a transaction is current, even if it has no snapshot context and the
     * value is dropped.
     */
    public boolean addProperty(String key, String value) {
        if ((key == null) || isSuppressed()) {
            return false;
        }

        TransactionContext2 atc2 = TransactionMonitorService4.getContext().getCurrentTransaction();

        if (atc2 == null) {
            return false;
        }

        SnapshotContext sc = currentSnapshotContext();

        if (sc != null) {
            sc.addData(key, value);
        }

        return true;
    }

    /**
     * A null or empty map, or a suppressed thread, returns false at once. Each entry is copied
     * into the current snapshot context under its own key.
     */
    public boolean addProperties(Map<String, String> properties) {
        int i = AgentFlags.counter;
        if ((properties == null) || properties.isEmpty() || isSuppressed()) {
            return false;
        }

        TransactionContext2 atc2 = TransactionMonitorService4.getContext().getCurrentTransaction();

        if (atc2 == null) {
            return false;
        }

        SnapshotContext sc = currentSnapshotContext();

        if (sc != null) {
            for (Iterator<String> iter = properties.keySet().iterator(); iter.hasNext();) {
                String key = iter.next();
                sc.addData(key, properties.get(key));
                if(i!=0)
                    break;
            }
        }

        return true;
    }

    /**
     * Returns null when no transaction is current on this thread, and otherwise that transaction's
     * snapshot context.
     */
    private SnapshotContext currentSnapshotContext() {
        TransactionContext2 atc2 = TransactionMonitorService4.getContext().getCurrentTransaction();

        if (atc2 == null) {
            return null;
        }

        return snapshotOf(atc2);
    }

    private SnapshotContext snapshotOf(TransactionContext2 tc2) {
        return tc2.getSnapshotContext();
    }

    /**
     * Acts on the thread's current transaction, not on an id. Returns false only when none is
     * current.
     */
    public boolean endTransactionWithError(String errorMessage, Throwable tw) {
        final TransactionContext2 transaction = TransactionMonitorService4.getContext().getCurrentTransaction();
        if (transaction == null) {
            LOG.info(lookupStrings[5]);
            return false;
        }

        // Unlike endTransactionWithException, the error is also added to the transaction, so
        // finishTransaction can pass it to a parent.
        if (tw != null) {
            ErrorInfo theError = ErrorEventFactory.create(tw, errorMessage);
            TransactionMonitorService4.getContext().getErrorTracker().track(theError);
            transaction.addError(theError);
        }

        try {
            // Returns true even when finishTransaction found the transaction already inactive and
            // did nothing.
            this.finishTransaction(transaction);
            return true;
        } finally {
            // Runs even if finishing throws, so the thread never keeps the ended transaction or
            // its exit call.
            TransactionMonitorService4.getContext().clearCurrentTransaction();


            currentExitCall.remove();
        }
    }

    public void finishTransaction(TransactionContext2 tc2) {
        int i = AgentFlags.counter;
        // Locking the context lets only one of several concurrent finishes get past the isActive
        // check; later ones log and return.
        synchronized (tc2) {
            if (!tc2.isActive()) {
                LOG.info(lookupStrings[30] + tc2.getTransactionId() + lookupStrings[27]);
                return;
            }
            // When the tracker allows it, each error is tracked and added to the parent's error
            // collector along with this transaction's snapshot id. A parent that is no longer
            // registered gets nothing.
            if (tc2.getTracker().shouldPropagateErrors()) {
                TransactionContext2 parent = TransactionMonitorService4.getRegistry().lookup(tc2.getParentCorrelationId());

                if (parent != null) {
                    for (ErrorInfo error : tc2.getErrors()) {
                        TransactionMonitorService4.getContext().getErrorTracker().track(error);

                        String snapshotUuid = SnapshotIdUtil.getSnapshotId(tc2);
                        parent.getTracker().getErrorCollector().add(error, snapshotUuid);
                        if(i!=0)
                            break;
                    }
                }
            }
            final TransactionRecord tr = TransactionMonitorService4.getContext().getTransactionRecord();
            // Unlike the id-based end paths, this one always completes with the transaction record
            // and does not call the reporters or release.
            final int resultCode = tc2.getTracker().complete(tc2, tr);
            TransactionMonitor.onTransactionEnd(tc2);
            TransactionMonitorService4.getContext().complete(tc2);
            TransactionMonitorService4.getRegistry().unregister(tc2);

            // After this, repeat finishes stop at the isActive check.
            tc2.setActive(false);
            delegate.recordFinish(tc2);

            if(LOG.isDebugEnabled()){
                LOG.debug(lookupStrings[29] + tc2.getTransactionId() + lookupStrings[28] + Thread.currentThread() + lookupStrings[26] + resultCode);
            }
            if (i != 0) {
                LOG.info(lookupStrings[30] + tc2.getTransactionId() + lookupStrings[27]);
            }
        }
    }

    /**
     * Ends without an error.
     */
    public boolean endTransaction(String correlationId, boolean debug) {
        return endTransactionWithException( correlationId, debug, null, null);
    }

    public boolean endTransactionWithException(String correlationId, boolean debug, String errorMessage, Throwable ex) {
        TransactionContext2 tc2 = TransactionMonitorService4.getRegistry().lookup(correlationId);

        if (tc2 == null) {
            // A remembered failed id is removed after its first end, so a second end of it logs
            // the unknown-id message.
            String com = keyedTransactions.get(correlationId);

            if (com != null) {
                LOG.info(lookupStrings[9]);

                keyedTransactions.remove(correlationId);
                return false;
            }

            LOG.info(lookupStrings[14] + correlationId + lookupStrings[13] + lookupStrings[8]);
            return false;

        }

        // The error is tracked globally only; it is not added to the transaction's own errors.
        if (ex != null) {
            ErrorInfo theError = ErrorEventFactory.create(ex, errorMessage);
            TransactionMonitorService4.getContext().getErrorTracker().track(theError);
        }
        // Locked so that two ends of one id complete it only once; the second sees isActive false.
        synchronized (tc2) {

            try {
                if (tc2.isActive()) {
                    AgentContext ac = TransactionMonitorService4.getContext();

                    if (debug) {
                        TransactionMonitorService4.getContext().getDebugTracker().end(tc2);
                    }
                    TransactionEndHandler.beforeEnd(tc2);
                    // A transaction with an error list that was never configured is configured
                    // late, with its config's version, before completion.
                    if (tc2.getErrors() != null && !tc2.isConfigured()) {
                        TransactionMonitorService4.getContext().configure(tc2, tc2.getConfig().getVersion());
                    }
                    TransactionRecord tr = TransactionMonitorService4.getContext().getTransactionRecord();
                    // Monitored transactions complete against the transaction record. Others
                    // complete without it, then get that result code stored and a NORMAL user
                    // experience.
                    int resultcode = (tc2.isMonitored()) ?
                            tc2.getTracker().complete(tc2, tr) : tc2.getTracker().complete(tc2);
                    if(!tc2.isMonitored()) {
                        tc2.getTracker().setResultCode(resultcode);
                        tc2.setUserExperience(RequestUserExperience.NORMAL);
                    }
                    TransactionMonitor.onTransactionEnd(tc2);
                    ac.complete(tc2);
                    // Metrics and summary reports go out only for monitored transactions.
                    if (tc2.isMonitored()) {
                        TransactionMonitorService4.getContext().getMetricsReporter().report(resultcode, tc2);
                        TransactionMonitorService4.getContext().getSummaryReporter().report(
                                resultcode,
                                tc2);
                    }
                    TransactionMonitorService4.getRegistry().unregister(tc2);
                    tc2.setActive(false);
                    // Released only after it is unregistered and inactive, so no lookup can reach
                    // it.
                    tc2.release();
                    delegate.recordEnd(correlationId);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(lookupStrings[12] + tc2 + lookupStrings[11] + resultcode);
                    }
                } else {
                    LOG.info(lookupStrings[10]);
                }
            } finally {
                // Debug ends leave the thread's current transaction in place, matching the debug
                // start paths that may not have set it.
                if (!debug) {
                    TransactionMonitorService4.getContext().clearCurrentTransaction();
                }
            }
        }
        // Returns true for any registered id, even if it was already inactive.
        return true;
    }

    /**
     * Same steps as endTransactionWithException but with no error. startExitTransaction uses it to
     * clear an earlier transaction under the same key.
     */
    public boolean completeTransaction(String correlationId, boolean debug) {
        TransactionContext2 tc2 = TransactionMonitorService4.getRegistry().lookup(correlationId);

        if (tc2 == null) {
            String com = keyedTransactions.get(correlationId);

            if (com != null) {
                LOG.info(lookupStrings[9]);

                keyedTransactions.remove(correlationId);
                return false;
            }

            LOG.info(lookupStrings[14] + correlationId + lookupStrings[13] + lookupStrings[8]);
            return false;
        }
        synchronized (tc2) {
            try {
                if (tc2.isActive()) {

                    AgentContext ac = TransactionMonitorService4.getContext();

                    if (debug) {
                        TransactionMonitorService4.getContext().getDebugTracker().end(tc2);
                    }
                    TransactionEndHandler.beforeEnd(tc2);
                    if (tc2.getErrors() != null && !tc2.isConfigured()) {
                        TransactionMonitorService4.getContext().configure(tc2, tc2.getConfig().getVersion());
                    }
                    TransactionRecord tr = TransactionMonitorService4.getContext().getTransactionRecord();
                    int resultcode = (tc2.isMonitored()) ?
                            tc2.getTracker().complete(tc2, tr) : tc2.getTracker().complete(tc2);
                    if (!tc2.isMonitored()) {
                        tc2.getTracker().setResultCode(resultcode);
                        tc2.setUserExperience(RequestUserExperience.NORMAL);
                    }
                    TransactionMonitor.onTransactionEnd(tc2);
                    ac.complete(tc2);
                    if (tc2.isMonitored()) {
                        TransactionMonitorService4.getContext().getMetricsReporter().report(resultcode, tc2);
                        TransactionMonitorService4.getContext().getSummaryReporter().report(
                                resultcode,
                                tc2);
                    }
                    TransactionMonitorService4.getRegistry().unregister(tc2);
                    tc2.setActive(false);
                    tc2.release();
                    delegate.recordEnd(correlationId);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(lookupStrings[12] + tc2 + lookupStrings[11] + resultcode);
                    }
                } else {
                    LOG.info(lookupStrings[10]);
                }

            } finally {
                if (!debug) {
                    TransactionMonitorService4.getContext().clearCurrentTransaction();
                }
            }
        }
        return true;  
    }

    /**
     * Only records the end in the delegate; the registry and the context itself are left
     * unchanged.
     */
    public void flushTransaction(String correlationId) {
        delegate.recordEnd(correlationId);
    }

    /**
     * A one-character input is XORed with a fixed constant. Input of any other length is returned
     * unchanged for decodeString to transform.
     */
    private static char[] decodeChars(String input) {
        char[] coded = input.toCharArray();
        if (coded.length == 1) {
            coded[0] ^= 0x68;
        }
        return coded;
    }

    // XORs each character with a key cycling over five values
    private static String decodeString(char[] out) {
        // The array is changed in place. The result is interned, so equal texts share one String
        // instance.
        for (int i = 0, length = out.length; i < length; i++) {
            char[] cs = out;
            int pos = i;
            char c = cs[pos];
            cs[pos] = (char) (c ^ (i % 5 == 0 ? 49 : i % 5 == 1 ? 2 : i % 5 == 2 ? 95 : i % 5 == 3 ? 56 : 104));
        }
        return new String(out).intern();
    }

}
