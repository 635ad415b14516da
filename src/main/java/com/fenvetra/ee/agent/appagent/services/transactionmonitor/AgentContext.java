/*
 * A process-wide singleton through which interceptors reach the transaction monitor. Most getters
 * delegate to the static TransactionMonitorService4 or to the current TransactionMonitor. The
 * class itself owns per-thread state in ThreadLocals (the thread's TransactionContext, end user
 * monitoring, entry and error flags, the current custom activity, a pending sequence) and shared
 * collections for correlation, forked threads and counters. A thread's TransactionContext is built
 * lazily and holds the running transaction as its run context. beginTransaction and endTransaction
 * open and release the thread's record, while registerTransaction and restoreThreadState swap the
 * run context. Many methods are aliases that return the same object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.ExitCallPublisher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotCallTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BooleanConfigListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DebugNotifier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiscoveryListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EventNotifier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallStats;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitPointSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestContextRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkReporter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.AtomicIntValue;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.WarningTracker;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel3;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.DiagnosticMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricsRecorder;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.CallTypeRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncTransactionTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallChainRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumTransactionManager;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;

import java.util.concurrent.atomic.AtomicLong;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transaction monitor's view of the running agent: the transaction context of the current thread, and the
 * monitor and settings the interceptors reach through it.
 */
public class AgentContext implements ComponentProvider, RequestContextRecord {

    /**
     * Built eagerly; getInstance and getCurrent both return it, so every field below is shared
     * across the whole agent.
     */
    private static final AgentContext INSTANCE = new AgentContext();

    /** The most exit call names given a correlation id. */
    private static final int MAX_EXIT_CALL_NAMES = 10000;

    /**
     * Built with the 10000 limit above; what happens past that limit is up to the tracker.
     */
    private final ExitCallTracker exitCallTracker = new ExitCallTracker(MAX_EXIT_CALL_NAMES);

    /** The context of each thread, made by {@link #getTransactionContext}: its run context is the transaction it runs. */
    private final ThreadLocal<TransactionContext> currentTransaction = new ThreadLocal<TransactionContext>();

    /**
     * One data service, attached by getTransactionContext to every thread context it builds.
     */
    private final com.fenvetra.ee.agent.appagent.services.AbstractService transactionDataService =
            new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataService(this);

    /**
     * Volatile, so a registry set on one thread is seen on others. getTransactionSettings and
     * resolveBusinessTransaction check it for null, but getBusinessTransaction and
     * getBusinessTransactionIds dereference it directly, so it must be set before either of those
     * is called.
     */
    private volatile BusinessTransactionRegistry businessTransactionRegistry;

    private volatile boolean captureForced;

    /**
     * Built lazily under the instance lock by getExitPointMetricsRecorder.
     */
    private ExitPointMetricsRecorder exitPointMetricsRecorder;

    /**
     * Built lazily under the instance lock by getDiagnosticMetricsReporter.
     */
    private DiagnosticMetricsReporter diagnosticMetricsReporter;

    /** Transactions not started because the agent was disabled, overloaded or unregistered. */
    private final AtomicLong skippedTransactions = new AtomicLong();

    /** The end user monitoring state of the request the thread serves, made on the thread's first use. */
    private final ThreadLocal<EumTransactionManager> eumContext = new ThreadLocal<EumTransactionManager>() {
        @Override
        protected EumTransactionManager initialValue() {
            // Each thread gets its own manager on its first get; the methods of this class never
            // remove it.
            return new EumTransactionManager();
        }
    };

    public static AgentContext getInstance() {
        return INSTANCE;
    }

    public static AgentContext getCurrent() {
        return INSTANCE;
    }

    /** The service hears each configuration change the transaction monitor service receives. */
    public static void register(TransactionMonitorService5 service) {
        // The observer is added to the static service, so it keeps hearing changes independently
        // of this instance.
        TransactionMonitorService4.addObserver(service);
    }

    /** The discovery of the entry points of that type, or null when no handler of that type runs. */
    public static TransactionDiscovery getEntryPoint(TransactionEntryPointType type) {
        EntryPointDelegate delegate = TransactionMonitorService4.getEntryPointDelegate(type);
        // A type with no running delegate gives null rather than an exception, so callers must
        // check the result.
        return delegate == null ? null : delegate.getDiscovery();
    }

    public static TransactionMonitor getTransactionMonitor() {
        return TransactionMonitorService4.getTransactionMonitor();
    }

    public static TransactionMonitor getAgentConfig() {
        // Alias: the agent configuration is the transaction monitor itself.
        return getTransactionMonitor();
    }

    public static String getComponentId() {
        return TransactionMonitorService4.getComponentIdString();
    }

    public static int getSlowThreshold() {
        return TransactionMonitorService4.getSlowThreshold();
    }

    /** The second threshold of the interceptor bindings, which the engine keeps as their very slow threshold. */
    public static int getErrorThreshold() {
        return TransactionMonitorService4.getVerySlowThreshold();
    }

    public boolean isDisabled() {
        // Reads the static flag on every call, so the answer follows monitoring being switched at
        // run time without caching.
        return !TransactionMonitorService4.monitoringEnabled;
    }

    public IConfigurationChannel getConfigChannel() {
        return getTransactionMonitor().getConfigurationChannel();
    }

    public IConfigurationChannel getConfigurationChannel() {
        return getConfigChannel();
    }

    /** The registration channel, which names this host uniquely; null before the agent registered. */
    public com.fenvetra.ee.agent.appagent.kernel.config.xml.RegistrationConfigChannel getHostService() {
        return getTransactionMonitor().getServerInfo();
    }

    /** The channel to the controller, which also names this agent's controller, machine, node and component. */
    public IConfigurationChannel getAgentInfo() {
        return getConfigChannel();
    }

    public IConfigurationChannel getComponentInfo() {
        return getConfigChannel();
    }

    public IConfigurationChannel getComponent() {
        return getComponentInfo();
    }

    /** The recorder of the exit point metrics, made on first use; it reports to the kernel's metric side. */
    public synchronized ExitPointMetricsRecorder getExitPointMetricsRecorder() {
        // Synchronized on the instance, so two threads asking at once share one recorder. The
        // kernel lookup in kernelMetrics runs only on this first call, so the kernel must already
        // be running by then.
        if (exitPointMetricsRecorder == null) {
            exitPointMetricsRecorder = new ExitPointMetricsRecorder(kernelMetrics(), this);
        }
        return exitPointMetricsRecorder;
    }

    /**
     * One recorder for the agent's lifetime, returned unchanged by getExitCallRecorder.
     */
    private final ExitCallRecorder exitCallRecorder = new ExitCallRecorder();

    /** Records the exit calls that end outside of an exit call interceptor on the nodes of their transactions. */
    public ExitCallRecorder getExitCallRecorder() {
        return exitCallRecorder;
    }

    /** The reporter of the diagnostic metrics, made on first use; it reports to the kernel's metric side. */
    public synchronized DiagnosticMetricsReporter getDiagnosticMetricsReporter() {
        // Same lazy pattern as the exit point recorder: built once under the instance lock, with
        // the kernel resolved on first use only.
        if (diagnosticMetricsReporter == null) {
            diagnosticMetricsReporter = new DiagnosticMetricsReporter(kernelMetrics());
        }
        return diagnosticMetricsReporter;
    }

    /**
     * Walks from the running agent to its kernel's lifecycle manager and on to that manager's
     * config service, casting both. A kernel that is not an AgentKernel3, or a config service of
     * another class, throws ClassCastException here.
     */
    public static com.fenvetra.ee.agent.appagent.kernel.AgentContext kernelMetrics() {
        AgentKernel3 kernel = (AgentKernel3) JavaAgent.getRunningInstance().getKernel().getLifeCycleManager();
        return (com.fenvetra.ee.agent.appagent.kernel.AgentContext) kernel.getConfigService();
    }

    public ExitCallTracker getExitCallTracker() {
        return exitCallTracker;
    }

    public IConfigManager getConfigManager() {
        return getTransactionMonitor().getConfigManager();
    }

    /** The async transaction configs the controller sent last, or null. */
    public AsyncTransactionConfigs getAsyncTransactionConfigs() {
        return getTransactionMonitor().getAsyncTransactionConfigs();
    }

    public IConfigManager getConfigService() {
        return getConfigManager();
    }

    public IConfigManager getAgentServices() {
        return getConfigManager();
    }

    public BusinessTransactionRegistry getBusinessTransactionRegistry() {
        return businessTransactionRegistry;
    }

    public void setBusinessTransactionRegistry(BusinessTransactionRegistry businessTransactionRegistry) {
        this.businessTransactionRegistry = businessTransactionRegistry;
    }

    /** The observer hears the changes of the agent's configuration, where a new business transaction limit comes from. */
    public void addCapacityObserver(java.util.Observer observer) {
        TransactionMonitorService4.addObserver(observer);
    }

    /** The transaction settings the controller sent last, which each business transaction is made with. */
    public Object getTransactionSettings() {
        // Read into a local once, so a concurrent setBusinessTransactionRegistry cannot swap the
        // registry between the null check and the call.
        BusinessTransactionRegistry registry = businessTransactionRegistry;
        return registry == null ? null : registry.getTransactionSettingsHolder().get();
    }

    public void skipTransaction() {
        // skipTransaction, recordSkippedTransaction and countSkippedTransaction all raise this one
        // counter; they differ only in name.
        skippedTransactions.incrementAndGet();
    }

    public void recordSkippedTransaction() {
        skipTransaction();
    }

    public void countSkippedTransaction() {
        skipTransaction();
    }

    /** @return true when every call of the current transactions is to be captured */
    public boolean isCaptureForced() {
        return captureForced;
    }

    public TransactionRegistry getTransactionRegistry() {
        return TransactionMonitorService4.getTransactionRegistry();
    }

    public InstrumentationContext getInstrumentationContext() {
        return getTransactionMonitor().getInstrumentationContext();
    }

    public com.fenvetra.ee.controller.api.dto.ILogAppenderConfig getLogAppenderConfig(String key) {
        return getTransactionMonitor().getLogAppenderConfig(key);
    }

    public InstrumentationContext getInstrumentationEngine() {
        return getInstrumentationContext();
    }

    /** The transaction monitor service's context, which holds the JVM's instrumentation. */
    public ServiceContext2 getAgentContext() {
        return getTransactionMonitor().getServiceContext();
    }

    public InstrumentationContext getServiceContext() {
        return getInstrumentationContext();
    }

    /** @return true when the web service endpoint is reached over HTTP or HTTPS */
    public boolean isHttpEndpoint(String endpoint) {
        return endpoint != null && endpoint.regionMatches(true, 0, "http", 0, 4);
    }

    public CommonServices getEventService() {
        return getTransactionMonitor().getEventService();
    }

    public SnapshotService getSnapshotService() {
        return getTransactionMonitor().getSnapshotService();
    }

    /** Where the interceptors register the calls to a named class as calls of a type. */
    public CallTypeRegistry getCallTypeRegistry() {
        // The snapshot service is itself the call type registry, so getCallTypeRegistry,
        // getCallRegistry and getSnapshotService all return the same object.
        return getSnapshotService();
    }

    public CallTypeRegistry getCallRegistry() {
        return getSnapshotService();
    }

    public EumTransactionManager getEumContext() {
        return eumContext.get();
    }

    public EumTransactionManager getEUMContext() {
        return eumContext.get();
    }

    /** The transaction the current thread runs, or null when it runs none. */
    public TransactionContext getCurrentTransaction() {
        TransactionContext2 running = getCurrentRunContext();
        // The run context may be a TransactionContext2 of another kind; only a TransactionContext
        // counts, and anything else gives null.
        return running instanceof TransactionContext ? (TransactionContext) running : null;
    }

    public TransactionContext getCurrentContext() {
        return getCurrentTransaction();
    }

    public TransactionContext getCurrentTransactionContext() {
        return getCurrentTransaction();
    }

    public void setCurrentTransaction(TransactionContext transaction) {
        // Builds the thread context first if the thread has none, so this call never fails for
        // lack of one.
        getTransactionContext().setRuntimeState(transaction);
    }

    public void clearCurrentTransaction() {
        // Drops the whole thread context, not just its run context. The next getTransactionContext
        // therefore builds a fresh one with no record and no run context.
        currentTransaction.remove();
    }

    public void resetThreadContext() {
        // Same effect as clearCurrentTransaction.
        currentTransaction.remove();
    }

    public void activate(TransactionContext transaction) {
        // Only flags the transaction as active; it stays off the thread until registerTransaction
        // or setCurrentTransaction runs it.
        transaction.setActive(true);
    }

    public void detachTransaction(TransactionContext transaction) {
        // The transaction is marked inactive first, so restoreThreadState will no longer put it
        // back. The run context is then cleared only when this thread is the one running the
        // transaction.
        transaction.setActive(false);
        if (getCurrentRunContext() == transaction) {
            currentTransaction.get().clearRuntimeState();
        }
    }

    /**
     * The context of the current thread, made on the thread's first use, whose run context is the transaction it
     * runs. It is made outside of any record of the thread (it has none yet).
     */
    public TransactionContext getTransactionContext() {
        TransactionContext context = currentTransaction.get();
        if (context == null) {
            // Built with no business transaction. The data service is attached before the context
            // is stored in the ThreadLocal, so no caller ever gets a context without one.
            context = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext(null, this);
            context.setService(transactionDataService);
            currentTransaction.set(context);
        }
        return context;
    }

    /** The transaction running on the current thread, or null. */
    public TransactionContext2 getCurrentRunContext() {
        TransactionContext context = currentTransaction.get();
        // Unlike getTransactionContext, this builds nothing, so on a thread never seen before it
        // gives null without allocating.
        return context == null ? null : context.getRunContext();
    }

    public TransactionContext getTransactionContext2() {
        return getTransactionContext();
    }

    public TransactionContext getRequestContext() {
        return getTransactionContext();
    }

    public TransactionContext getActiveTransaction() {
        return getCurrentTransaction();
    }

    /** The record of the current thread's transaction, or null when the thread runs none. */
    public TransactionRecord getTransactionRecord() {
        TransactionContext transaction = currentTransaction.get();
        // Builds no context; a thread context that has no opened record also gives null.
        return transaction == null ? null : transaction.getSession();
    }

    public TransactionRecord getCurrentRecord() {
        return getTransactionRecord();
    }

    public TransactionRecord getCurrentTransactionRecord() {
        return getTransactionRecord();
    }

    public TransactionRecord getActiveRecord() {
        return getTransactionRecord();
    }

    public TransactionRecord getSession() {
        return getTransactionRecord();
    }

    /**
     * Opens the record of the current thread for the entry point (when none is open yet) and notes the rule and name
     * it matched.
     */
    public TransactionRecord beginTransaction(TransactionEntryPointType entryPointType, BusinessTransactionType type,
                                              com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule rule,
                                              String name) {
        TransactionContext transaction = getTransactionContext();
        TransactionRecord record = transaction.getSession();
        // An open record is reused, so a second entry point nested on the same thread adds its
        // rule and name to the first record, and the entry point type and business transaction
        // type of that later call are dropped.
        if (record == null) {
            record = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecordImpl(entryPointType, type);
            transaction.setSession(record);
        }
        // A null rule or name adds nothing, which is how createTransactionRecord opens a bare
        // record.
        if (rule != null) {
            record.getMatchPointRules().add(rule);
        }
        if (name != null) {
            record.getRuleValues().add(name);
        }
        return record;
    }

    /** Releases the record of the current thread's transaction, opened by {@link #beginTransaction}. */
    public void endTransaction() {
        TransactionContext transaction = currentTransaction.get();
        // A thread that never got a context is left as it is; no context is built just to release
        // one.
        if (transaction != null) {
            transaction.releaseRecord();
        }
    }

    /** @return true when the value of a deployment header of a request names this agent's component */
    public boolean matchesRequestHeader(String headerValue) {
        // Surrounding whitespace is trimmed and the comparison is exact and case-sensitive. With a
        // component id of "42", " 42 " matches but "042" does not.
        return headerValue != null && headerValue.trim().equals(getComponentId());
    }

    /** Opens the record of the current thread's transaction for a request of the entry point (request and response are the caller's). */
    public TransactionRecord createTransactionRecord(Object request, Object response, TransactionEntryPointType entryPointType,
                                                     BusinessTransactionType type) {
        // The record comes from beginTransaction with no rule and no name, so an already open
        // record is returned unchanged.
        return beginTransaction(entryPointType, type, null, null);
    }

    /** Gives the record of the current thread's transaction the request parameters an entry point read. */
    public void recordParameters(java.util.Map<String, String[]> parameters) {
        TransactionRecord record = getTransactionRecord();
        // Neither a missing record nor null parameters changes anything.
        if (record != null && parameters != null) {
            record.setParameters(parameters);
        }
    }

    public TransactionNode getCurrentNode() {
        TransactionContext2 state = getCurrentRunContext();
        // Null when the thread runs nothing; otherwise it is the run context's current node, which
        // may itself be null.
        return state == null ? null : state.getCurrentNode();
    }

    public TransactionNode getCurrentTransactionNode() {
        return getCurrentNode();
    }

    public BusinessTransaction2 getBusinessTransaction(Long id) {
        // Needs the registry to be set; the result for an unknown id is whatever findById returns.
        return getBusinessTransactionRegistry().findById(id);
    }

    public java.util.Collection<Long> getBusinessTransactionIds() {
        return getBusinessTransactionRegistry().getIds();
    }

    /** An SLA of a business transaction is checked once it had a call in the interval. */
    public int getMinimumRequestCount() {
        return 1;
    }

    /** The call stack sampling thresholds of the snapshot service, or null before it started. */
    public com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotThresholds getConfig() {
        return com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotThresholds.getCurrent();
    }

    public boolean isDevModeEnabled() {
        return getTransactionMonitor().isDevelopmentMode();
    }

    public boolean isEnabled() {
        // The no-argument isEnabled reports development mode, while the isEnabled(String) overload
        // reads a node property instead.
        return isDevModeEnabled();
    }

    /** The observer hears a Boolean each time development mode is switched. */
    public void addDevModeObserver(java.util.Observer observer) {
        // The observer is added on the monitor itself, so it depends on the monitor being
        // reachable at the time of the call.
        getTransactionMonitor().addDevModeObserver(observer);
    }

    public void addListener(java.util.Observer observer) {
        addDevModeObserver(observer);
    }

    /** Exit calls kept waiting for the controller to resolve their backend; the exit call registry caches as many. */
    private static final int MAX_UNRESOLVED_CALLS = 500;

    /**
     * Raised only by incrementErrorCount and never reset in this class; shouldWarn compares it
     * with the diagnostics limit.
     */
    private final java.util.concurrent.atomic.AtomicInteger correlationErrors = new java.util.concurrent.atomic.AtomicInteger();

    private final WarningTracker warningTracker = new WarningTracker();

    public int getMaxUnresolvedCalls() {
        return MAX_UNRESOLVED_CALLS;
    }

    /** The most exit calls a transaction records, as the snapshot settings give it. */
    public int getMaxExitCalls() {
        return SnapshotService4.maxExitCalls;
    }

    /** The most backends that wait for a resolution before further calls go to an overflow backend. */
    public int getBackendLimit() {
        // Reuses the 500 of the unresolved call cache, so the two limits move together.
        return getMaxUnresolvedCalls();
    }

    /** Backends are named while backend discovery is switched on. */
    public boolean isBackendNamingEnabled() {
        // Reads TransactionMonitor's static discovery switch on every call.
        return com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor.discoveryEnabled;
    }

    public AgentContext getOverflowBackendProvider() {
        // Returns this: the context also supplies the overflow backend.
        return this;
    }

    /** The backend a call is counted under when it cannot wait for a resolution: the given name, else its type. */
    public String getOverflowBackend(String name, ExitCallInfo call) {
        // A name such as "db1" is kept as given. For a null name the exit point type's string form
        // is used, and a null type becomes "null"; when the name is null, call must not be null.
        return name != null ? name : String.valueOf(call.getExitPointType());
    }

    public AgentContext getServices() {
        return this;
    }

    public WarningTracker getWarningTracker() {
        return warningTracker;
    }

    /** Whether the correlation errors logged as warnings are used up; later ones are logged at debug level only. */
    public boolean shouldWarn() {
        // With a diagnostics limit of 5, counts 0 to 4 answer false and the fifth error onward
        // answers true.
        return correlationErrors.get() >= TransactionMonitorService4.getMaxDiagnostics();
    }

    public int getErrorCount() {
        return correlationErrors.get();
    }

    public void incrementErrorCount() {
        correlationErrors.incrementAndGet();
    }

    /**
     * A concurrent map, so detectors on different threads can put and read values without locking;
     * it rejects null keys and values.
     */
    private final java.util.Map<String, Object> cachedValues = new java.util.concurrent.ConcurrentHashMap<String, Object>();

    /** Where exit call detectors keep the values they resolved, by cache name. */
    public AgentContext getCacheStore() {
        // Returns this: the context is itself the cache store, with its map reached through
        // getValueMap.
        return this;
    }

    public java.util.Map<String, Object> getValueMap() {
        return cachedValues;
    }

    /**
     * Keys are held weakly, so an entry goes once its thread or runnable is otherwise unreachable.
     * The wrapper makes each single map operation synchronized.
     */
    private final java.util.Map<Object, ForkedThreadInfo> forkedThreads =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<Object, ForkedThreadInfo>());

    /** What the forked thread (or its runnable) continues; kept until the thread runs. */
    public ForkedThreadInfo getForkedThreadInfo(Object thread) {
        return forkedThreads.get(thread);
    }

    /**
     * Keeps the custom asynchronous exit call made on the object (a thread or its runnable) by the current thread's
     * transaction, which the object's run continues by the exit call's correlation; @return the one kept for it
     * before, or null.
     */
    public ExitCallInfo3 registerAsyncExitCall(Object instance, ExitCallInfo3 exitCall) {
        // The current thread's transaction, or null when it runs none, is stored together with the
        // exit call, replacing any earlier entry for the same object.
        ForkedThreadInfo previous = forkedThreads.put(instance, new ForkedThreadInfo(getCurrentTransaction(), exitCall));
        return previous == null ? null : previous.getExitCall();
    }

    /** The caller chains kept by the rule or component they were recorded under. */
    public CallChainRecorder getExitPointCache() {
        return callChainRecorder;
    }

    /** The most levels a caller chain may have, with the levels a correlation header adds. */
    public int getThreshold() {
        return TransactionMonitorService4.getMaxStackDepth();
    }

    /** The discovery of plain (POJO) transactions, which incoming correlation headers start. */
    public TransactionDiscovery getDiscovery() {
        EntryPointDelegate delegate = com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor
                .getEntryPointHandler(com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType.POJO);
        // Looked up through the static TransactionMonitor rather than TransactionMonitorService4
        // as getEntryPoint does; null when no POJO handler is present.
        return delegate == null ? null : delegate.getDiscovery();
    }


    private final AsyncTransactionTracker asyncTracker = new AsyncTransactionTracker();

    /**
     * Also returned by getExitPointCache and getDeferredLinker, so all three accessors name this
     * one recorder.
     */
    private final CallChainRecorder callChainRecorder = new CallChainRecorder();

    public AsyncTransactionTracker getAsyncTracker() {
        return asyncTracker;
    }

    public CallChainRecorder getCallChainRecorder() {
        return callChainRecorder;
    }

    /** Where the errors of transactions are handed; null until the error service has started. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorCollector getErrorProcessor() {
        return getTransactionMonitor().getErrorProcessor();
    }

    /** Hands the errors of the transaction to the error collector and marks them reported. */
    public void reportErrors(TransactionContext transaction, long businessTransactionId) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorCollector collector = getErrorProcessor();
        // Nothing is reported, and the flag stays unset, when the error service has not started or
        // the transaction has no error list. An empty list still sets the flag.
        if (collector == null || transaction.getErrors() == null) {
            return;
        }
        for (ErrorInfo error : transaction.getErrors()) {
            collector.report(error);
        }
        transaction.setErrorFlag(true);
    }

    /** The clock of the transaction on the thread that started it, or null when the transaction keeps none. */
    public ThreadTimer getThreadTimer(TransactionContext2 transaction) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CacheMapUtil collector = transaction.getCacheMap();
        // Goes from the transaction's cache map to its monitor's timer. Null comes back only when
        // there is no cache map, so the monitor must exist whenever the map does.
        return collector == null ? null : collector.getMonitor().getThreadTimer();
    }

    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MetricRegistry metricRegistry =
            new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MetricRegistry();

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataMapProcessor dataMapProcessor =
            new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataMapProcessor();

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataMapProcessor getDataMapProcessor() {
        return dataMapProcessor;
    }

    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdEvaluator thresholdEvaluator =
            new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdEvaluator();

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdEvaluator getThresholdEvaluator() {
        return thresholdEvaluator;
    }

    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResponseTimeStats webMetrics =
            new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResponseTimeStats(true);

    /**
     * Separate from webMetrics, so web counts and all-transaction counts never share state; the
     * flag passed differs between the two.
     */
    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResponseTimeStats btMetrics =
            new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResponseTimeStats(false);

    /** The response time counts of the transactions of web entry points. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResponseTimeStats getWebMetrics() {
        return webMetrics;
    }

    /** The response time counts of all transactions. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResponseTimeStats getBtMetrics() {
        return btMetrics;
    }

    private volatile boolean percentileEnabled = true;

    /** Whether response time percentiles are kept; they are unless switched off. */
    public boolean isPercentileEnabled() {
        return percentileEnabled;
    }

    /** The state of a thread that runs no transaction: what the thread that ends a transaction left open restores. */
    public ThreadContextState getApplicationKey() {
        // A fresh state holding no transaction on each call. restoreThreadState with it clears the
        // run context only when clearWhenNone is true.
        return new ThreadContextState(null);
    }

    public ThreadContextState captureThreadState() {
        // Captures only the transaction object, not its node or record, so restoring brings back
        // that transaction as it is at that later time.
        return new ThreadContextState(getCurrentTransaction());
    }

    /**
     * Puts back the transaction the thread ran, unless it has ended since; with clearWhenNone, a thread that ran none
     * (or the transaction that ended) is left with none.
     */
    public void restoreThreadState(ThreadContextState state, boolean clearWhenNone) {
        TransactionContext previous = state == null ? null : state.getTransaction();
        // Example: the thread ran A, and then B was registered. If A is still active, restoring
        // puts A back. If A has ended, the thread keeps running B, unless clearWhenNone clears the
        // run context.
        if (previous != null && previous.isActive()) {
            getTransactionContext().setRuntimeState(previous);
        } else if (clearWhenNone) {
            getTransactionContext().clearRuntimeState();
        }
    }

    /** The business transaction of the given id reached over the given callers, made when it is not known yet. */
    public BusinessTransaction2 resolveBusinessTransaction(long id, java.util.List<CallerChainEntry> callerChain) {
        BusinessTransactionRegistry registry = getBusinessTransactionRegistry();
        // Null when the registry is not yet set, so callers must handle getting no business
        // transaction.
        return registry == null ? null : registry.getOrCreate(id, callerChain);
    }

    /** Starts a transaction of the business transaction on the current thread. */
    public void startBusinessTransaction(BusinessTransaction2 businessTransaction) {
        // Unlike registerTransaction, the thread's previous transaction is not saved on the new
        // context, so it cannot be restored afterwards.
        setCurrentTransaction(new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext(businessTransaction, this));
    }

    // ---- what the HTTP, JDBC and service endpoint interceptors read

    private volatile com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointState endpointState;

    /** The switches below are read by the interceptors; nothing in the agent turns them on yet. */
    private volatile boolean filteredSqlCache;
    private volatile boolean containerParameters;
    private volatile boolean namingDeferred;
    private volatile boolean methodSplitSupported;
    private volatile boolean payloadSplitEnabled;
    private volatile boolean errorCorrelationEnabled;
    /**
     * The only switch here that starts true; all the others start false.
     */
    private volatile boolean defaultErrorCodesEnabled = true;
    private volatile boolean correlationRenameEnabled;
    private volatile boolean tracingEnabled;
    private volatile boolean receiveLoopEnabled;
    private volatile boolean trackingEnabled;
    private volatile boolean duplicateCheckEnabled;

    /** Whether the current thread is inside a web service entry already. */
    private final ThreadLocal<EntryState> entryState = new ThreadLocal<EntryState>() {
        @Override
        protected EntryState initialValue() {
            // Each thread starts outside any entry, because a new EntryState has inEntry false.
            return new EntryState();
        }
    };

    /** The maps of the bounded statement caches, held weakly so that a cache that is dropped goes with them. */
    private final java.util.Set<Object> statementMaps =
            java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(new java.util.WeakHashMap<Object, Boolean>()));

    /** Whether the error of the current thread's request was handled already. */
    private final ThreadLocal<ErrorState> errorState = new ThreadLocal<ErrorState>() {
        @Override
        protected ErrorState initialValue() {
            // Each thread starts with errorHandled false.
            return new ErrorState();
        }
    };

    /** The error settings of the agent; null until the error service has started. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorConfigurator getErrorConfigurator() {
        return getTransactionMonitor().getErrorConfigurator();
    }

    /** The service endpoints tracked so far; null until the service endpoint cache has started. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointState getEndpointState() {
        return endpointState;
    }

    public void setEndpointState(com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointState endpointState) {
        this.endpointState = endpointState;
    }

    /** Whether the node property of that name is true. */
    public boolean isEnabled(String propertyName) {
        // getNodeProperty gives null when the monitor, its config manager or the property is
        // missing, and that null is handed to parseBoolean as it is.
        return com.fenvetra.ee.util.string.StringUtils.parseBoolean(getNodeProperty(propertyName));
    }

    /** The comma separated values of the node property of that name; none when it is not set. */
    public String[] getPropertyValues(String propertyName) {
        // Same lookup as isEnabled(String), with the value split on commas by the string utility.
        return com.fenvetra.ee.util.string.StringUtils.splitToArray(getNodeProperty(propertyName));
    }

    private String getNodeProperty(String propertyName) {
        TransactionMonitor monitor = getTransactionMonitor();
        // Each step is checked for null, so reading a property before the monitor has started
        // gives null instead of an exception.
        IConfigManager configManager = monitor == null ? null : monitor.getConfigManager();
        return configManager == null ? null : configManager.getNodeProperty(propertyName);
    }

    public boolean useFilteredSqlCache() {
        return filteredSqlCache;
    }

    public void registerStatementMaps(Object statementMaps) {
        // The set holds its elements weakly and is synchronized, so registering from many threads
        // is allowed, and registering an equal map twice keeps one entry.
        this.statementMaps.add(statementMaps);
    }

    /** Whether request parameters are read from the container even where the agent parses them itself. */
    public boolean useContainerParameters() {
        return containerParameters;
    }

    public ErrorState getErrorState() {
        // Per thread, made on first get; this class never removes it, so it lasts as long as the
        // thread.
        return errorState.get();
    }

    public boolean isDefaultErrorCodesEnabled() {
        return defaultErrorCodesEnabled;
    }

    public boolean isErrorCorrelationEnabled() {
        return errorCorrelationEnabled;
    }

    public boolean isNamingDeferred() {
        return namingDeferred;
    }

    public boolean isMethodSplitSupported() {
        return methodSplitSupported;
    }

    public boolean isPayloadSplitEnabled() {
        return payloadSplitEnabled;
    }

    /** Whether messages of the messaging framework start transactions even when no name can be read from them. */
    public boolean isTracingEnabled() {
        return tracingEnabled;
    }

    /** Whether the receive loops of the messaging framework start transactions. */
    public boolean isReceiveLoopEnabled() {
        return receiveLoopEnabled;
    }

    /** Whether the POJO entry points discover transactions that no match point names. */
    public boolean isPojoDiscoveryEnabled() {
        EntryPointDelegate pojo = TransactionMonitorService4.getEntryPointDelegate(TransactionEntryPointType.POJO);
        // A missing delegate or a missing match point config both mean off. Once the match point
        // config exists, its discovery config is read without a null check.
        return pojo != null && pojo.getMatchPointConfig() != null
                && pojo.getMatchPointConfig().getDiscoveryConfig().isEnabled();
    }

    /** Whether calls named so may start a transaction: none excluded under that name. */
    public boolean isEnabledFor(String name) {
        // Only the POJO exclusion is checked, so a name excluded under another entry point type
        // still counts as enabled here.
        return !isExcludedEntry(name, TransactionEntryPointType.POJO);
    }

    /** Whether a transaction continued from a queue renames its caller's exit call after the configured name. */
    public boolean isCorrelationRenameEnabled() {
        return correlationRenameEnabled;
    }

    /** The error state of a thread's request. */
    /** The correlation value that came in with the call the current thread serves. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContext getCorrelationTracker() {
        return com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContext.getInstance();
    }

    /**
     * Takes up the correlation header that came in with the call the current thread serves.
     * @return whether a transaction was made from it
     */
    public boolean startCorrelation(String header) {
        return com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator.processIncomingHeader(header);
    }

    /** Ends the correlation the current thread took up: the thread leaves the transaction made from it. */
    public void endCorrelation() {
        // Drops the whole thread context, as clearCurrentTransaction does, not only the run
        // context.
        clearCurrentTransaction();
    }

    public EntryState getEntryState() {
        return entryState.get();
    }

    /** Whether the web service display names are tracked. */
    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    /** Whether a web service call that the stack names itself is left to it. */
    public boolean isDuplicateCheckEnabled() {
        return duplicateCheckEnabled;
    }

    public static final class EntryState {
        /**
         * A plain field rather than a volatile one: each instance belongs to a single thread
         * through entryState.
         */
        private boolean inEntry;

        public boolean isInEntry() {
            return inEntry;
        }

        public void setInEntry(boolean inEntry) {
            this.inEntry = inEntry;
        }
    }

    public static final class ErrorState {
        /**
         * A plain field: each instance belongs to a single thread through errorState.
         */
        private boolean errorHandled;

        public boolean isErrorHandled() {
            return errorHandled;
        }

        public void setErrorHandled(boolean errorHandled) {
            this.errorHandled = errorHandled;
        }
    }

    // The entry and exit interceptors' view: discovery limits, correlation, and the exit call statistics.

    /** The most business transactions discovery registers. */
    public final AtomicIntValue businessTransactionLimit = new AtomicIntValue(Integer.MAX_VALUE);

    /** The most business transactions the agent's API starts. */
    public final AtomicIntValue exitCallLimit = new AtomicIntValue(Integer.MAX_VALUE);

    /** The application's exit calls: counted, and recorded as exit point metrics on the kernel's metric side. */
    private final ExitCallStats applicationStats = new ExitCallStats() {
        public void recordExitCall(TransactionContext2 context, List callers, String component, TransactionExitPointType type,
                                   String name, boolean snapshotEnabled, int duration, boolean error, boolean detailed,
                                   TransactionNode node, boolean async) {
            super.recordExitCall(context, callers, component, type, name, snapshotEnabled, duration, error, detailed, node, async);
            // Records in the base statistics first, then hands the same arguments to the exit
            // point metrics recorder; a context that is not a TransactionContext is passed on as
            // null. The first exit call builds the recorder and so triggers the kernel lookup.
            getExitPointMetricsRecorder().recordExitPointCall(context instanceof TransactionContext ? (TransactionContext) context : null,
                    callers, component, type, name, snapshotEnabled, duration, error, detailed, node, async);
        }

        public void recordCustomExitCall(TransactionContext2 context, String component, TransactionExitPointType type,
                                         List callers, String name, boolean snapshotEnabled, int duration, boolean error,
                                         boolean detailed, TransactionNode node, boolean async) {
            super.recordCustomExitCall(context, component, type, callers, name, snapshotEnabled, duration, error, detailed, node, async);
            // The same two-step recording for custom exit calls, with the caller list after the
            // type, as the base method takes it.
            getExitPointMetricsRecorder().recordExitPointWithCaller(context instanceof TransactionContext ? (TransactionContext) context : null,
                    component, type, callers, name, snapshotEnabled, duration, error, detailed, node, async);
        }
    };
    private final ExitCallStats dataGatherer = new ExitCallStats();
    /**
     * getExitCallMetrics and getExitCallMonitor both return this one instance.
     */
    private final ExitCallStats exitCallMetrics = new ExitCallStats();
    private final ExitCallPublisher exitCallPublisher = new ExitCallPublisher();
    private final DiscoveryListener discoveryListener = new DiscoveryListener();
    private final DebugNotifier debugNotifier = new DebugNotifier();
    /**
     * Built lazily by getNotifier; volatile so that its double-checked build publishes a complete
     * object.
     */
    private volatile EventNotifier notifier;
    private final InterceptionConfig interceptionConfig = new InterceptionConfig();
    /**
     * Each entry is the entry point type's string form, a colon, and the name, as
     * isBusinessTransactionExcluded builds it.
     */
    private final Set<String> excludedTransactions = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Concurrent sets of business transaction ids behind isMarkedForCapture and
     * isTransactionBlocked; ids are boxed for each lookup.
     */
    private final Set<Long> capturedTransactions = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private final Set<Long> blockedTransactions = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    /**
     * Weak keys, so a carrier that is dropped takes its correlation context with it.
     * setCorrelationContext puts entries in, while getCorrelationContext without propagate and
     * endCall take them out.
     */
    private final Map<Object, CorrelationContext> correlationContexts =
            Collections.synchronizedMap(new WeakHashMap<Object, CorrelationContext>());
    /**
     * The custom activity context this thread took last through getCorrelationContext.
     */
    private final ThreadLocal<CorrelationContext> currentCall = new ThreadLocal<CorrelationContext>();
    /**
     * Set by setSequence and consumed once by the next createTransactionContext on this thread
     * that builds a context.
     */
    private final ThreadLocal<Long> pendingSequence = new ThreadLocal<Long>();
    private final AtomicLong entryPointCandidates = new AtomicLong();
    private final AtomicLong interceptorErrors = new AtomicLong();
    private final AtomicLong completedTransactions = new AtomicLong();
    /**
     * Raised by markUncorrelated; the count is not split by entry point type or business
     * transaction type.
     */
    private final AtomicLong uncorrelatedRequests = new AtomicLong();
    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.RequestTracker requestTracker =
            new com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.RequestTracker();

    /** Counts the servlet requests that opened a transaction record when discovered. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.RequestTracker getRequestTracker() {
        // One tracker for the agent's lifetime.
        return requestTracker;
    }
    /**
     * Volatile, so a lock set on one thread is seen by interceptors on others.
     */
    private volatile boolean discoveryLocked;
    /**
     * Null until assigned; while null, isOverloaded answers false and allowSnapshot answers true.
     */
    private volatile AgentSettings agentSettings;

    /**
     * Capacity of recentRequests: the 1001st distinct key pushes out the least recently used one.
     */
    private static final int MAX_REQUEST_KEYS = 1000;

    /** The request keys of the correlated requests seen last, so that a request retried is not counted twice. */
    private final Map<String, Boolean> recentRequests = Collections.synchronizedMap(
            new LinkedHashMap<String, Boolean>(16, 0.75f, true) {
                // Access order is on (third constructor argument true), so a key that is put again
                // moves to the end, and eviction drops the least recently used key rather than the
                // oldest one inserted.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    // Checked after each insert: reaching size 1001 removes one entry, which keeps
                    // the map at 1000.
                    return size() > MAX_REQUEST_KEYS;
                }
            });

    /** Gives a business transaction over the limit a transaction that is not registered. */
    private final MetricsSettings overflowTransactions = new MetricsSettings() {
        public BusinessTransaction2 createTemporaryTransaction(String name, BusinessTransactionType type, boolean discovered) {
            // Made anew on each call with only the component id, name and type set, and flagged
            // temporary to tell it apart from registered business transactions.
            BusinessTransaction2 transaction = new BusinessTransaction2(TransactionMonitorService4.getComponentId(),
                    null, name, null, null, type);
            transaction.setTemporary(true);
            return transaction;
        }
    };

    public ExitCallStats getApplicationStats() {
        return applicationStats;
    }

    public ExitCallStats getDataGatherer() {
        return dataGatherer;
    }

    public ExitCallStats getExitCallMetrics() {
        return exitCallMetrics;
    }

    public ExitCallStats getExitCallMonitor() {
        // Same object as getExitCallMetrics.
        return exitCallMetrics;
    }

    public ExitCallPublisher getExitCallPublisher() {
        return exitCallPublisher;
    }

    /** Raises the warning events of the limits the interceptors reach, once each. */
    public EventNotifier getNotifier() {
        // Double-checked: the volatile field is read once without the lock, and only a thread that
        // sees null takes the instance lock and checks again, so at most one notifier is built.
        // getEventService is called only during that build.
        EventNotifier current = notifier;
        if (current == null) {
            synchronized (this) {
                if (notifier == null) {
                    notifier = new EventNotifier(getEventService());
                }
                current = notifier;
            }
        }
        return current;
    }

    /** The custom activity and data gatherer interceptors, by the slot the instrumented methods call them with. */
    public InterceptionConfig getInterceptionConfig() {
        return interceptionConfig;
    }

    public DebugNotifier getDebugNotifier() {
        return debugNotifier;
    }

    public DiscoveryListener getDiscoveryListener() {
        return discoveryListener;
    }

    public MetricsSettings getOverflowTransactions() {
        return overflowTransactions;
    }

    public ExitPointSettings getExitPointConfig() {
        return getTransactionMonitor().getExitPointConfig();
    }

    public BooleanConfigListener getFeatureFlags() {
        return getTransactionMonitor().getFeatureFlags();
    }

    public NetworkReporter getNetworkReporter() {
        return getTransactionMonitor().getNetworkReporter();
    }

    public ErrorCollector getErrorReporter() {
        return getTransactionMonitor().getErrorReporter();
    }

    /** The snapshot service, which also takes the exit calls of the transactions it snapshots. */
    public SnapshotService4 getSnapshotManager() {
        // Casts the snapshot service. A snapshot service of another class throws
        // ClassCastException here and in every method that goes through this one.
        return (SnapshotService4) getSnapshotService();
    }

    public AgentContext getSnapshotCollector() {
        // Returns this: the context also collects exit calls for snapshots.
        return this;
    }

    /** Adds the exit call, with the time it took, to the snapshot the transaction takes, if it takes one. */
    public void addExitCall(TransactionContext2 transaction,
                            com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall exitCall, int responseTime) {
        com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext snapshot = transaction.getSnapshotContext();
        // Only a transaction with a snapshot context gets the exit call, and the time is set on
        // the exit call just before it is added. Without a snapshot, the exit call object is left
        // untouched.
        if (snapshot != null) {
            exitCall.setTimeTakenInMillis(responseTime);
            snapshot.addExitCall(exitCall, null);
        }
    }

    public ServiceContext2 getKernelServices() {
        return getTransactionMonitor().getServiceContext();
    }

    public boolean isCorrelationEnabled() {
        return TransactionMonitorService4.isCrossAppCorrelationEnabled();
    }

    /** Whether exit calls made outside of any transaction are reported. */
    public boolean isOutsideTransactionCaptureEnabled() {
        return getTransactionMonitor().isReportingEnabled();
    }

    public boolean isCallCompletionTrackingEnabled() {
        // Static switch, read on every call.
        return TransactionMonitorService4.trackAsync;
    }

    public boolean isDataCollectionAllowed(TransactionContext2 transaction) {
        // A null transaction answers false without asking the monitor.
        return transaction != null && getTransactionMonitor().needsDataCollection(transaction);
    }

    public boolean isOverloaded() {
        AgentSettings settings = agentSettings;
        // The field is read once into a local, and the current wall time is handed to the
        // settings, which decide by time.
        return settings != null && settings.isOverloaded(System.currentTimeMillis());
    }

    /** Takes a snapshot permit of the agent's limit; @return false when the limit is reached */
    public boolean allowSnapshot() {
        AgentSettings settings = agentSettings;
        // With no settings there is no limit, so every snapshot is allowed.
        return settings == null || settings.allowSnapshot(System.currentTimeMillis());
    }

    public boolean isBusinessTransactionExcluded(String name, TransactionEntryPointType type) {
        // The lookup key joins the type's string form and the name with a colon; a null name is
        // joined as "null".
        return excludedTransactions.contains(type + ":" + name);
    }

    public boolean isExcludedEntry(String name, TransactionEntryPointType type) {
        return isBusinessTransactionExcluded(name, type);
    }

    public boolean isMarkedForCapture(long businessTransactionId) {
        return capturedTransactions.contains(businessTransactionId);
    }

    public boolean isTransactionBlocked(long businessTransactionId) {
        return blockedTransactions.contains(businessTransactionId);
    }

    public int getMaxBusinessTransactions() {
        // Reads the live value, which starts at Integer.MAX_VALUE until a limit is set.
        return businessTransactionLimit.get();
    }

    /** @return true while discovery may register no new business transactions */
    public boolean isDiscoveryLocked() {
        return discoveryLocked;
    }

    public void setDiscoveryLocked(boolean discoveryLocked) {
        this.discoveryLocked = discoveryLocked;
    }

    public void markUncorrelated(TransactionEntryPointType entryPointType, BusinessTransactionType type) {
        uncorrelatedRequests.incrementAndGet();
    }

    public void onEntryPointCandidate() {
        entryPointCandidates.incrementAndGet();
    }

    public void onInterceptorError() {
        interceptorErrors.incrementAndGet();
    }

    public void onTransactionCompleted(boolean propagated) {
        // Every completion is counted, whether propagated or not.
        completedTransactions.incrementAndGet();
    }

    /** @return true when the request of the key was seen already */
    public boolean isDuplicateRequest(List callerChain, String requestKey) {
        // put both stores the key and reports whether it was already there, in one synchronized
        // step, so of two threads with the same key exactly one sees a first arrival. A repeat
        // also moves the key to most recently used. A null key never counts as a duplicate and is
        // never stored.
        return requestKey != null && recentRequests.put(requestKey, Boolean.TRUE) != null;
    }

    /** Keeps the chain of callers by the component the request came from last. */
    public void recordCallerChain(List<CallerChainEntry> callerChain) {
        // Only the last entry decides where the chain is filed. With callers A then B, the whole
        // chain is recorded under B's component, exit point type and name. Null and empty chains
        // are skipped.
        if (callerChain != null && !callerChain.isEmpty()) {
            CallerChainEntry last = callerChain.get(callerChain.size() - 1);
            getCallChainRecorder().recordCallChain(last.getComponentId(), callerChain, last.getExitPointType(),
                    last.getExitPointName());
        }
    }

    public CallChainRecorder getDeferredLinker() {
        return getCallChainRecorder();
    }

    /** The sequence the next transaction made from a correlation header on this thread starts its exit calls at. */
    public void setSequence(Long sequence) {
        // Passing null leaves no pending sequence for the next createTransactionContext.
        pendingSequence.set(sequence);
    }

    /**
     * Makes the transaction a calling tier continued: the business transaction is the last of the ids the caller
     * sent (the last list; the first ones hold its names, types and match criteria, sent while it has no id yet).
     */
    public TransactionContext2 createTransactionContext(List transactionNames, List transactionTypes, List applicationIds,
                                                       List componentIds, List guids, List sourceIds,
                                                       BusinessTransactionType type, TransactionEntryPointType entryPointType,
                                                       List<CallerChainEntry> callerChain) {
        // Only the last source id is read, parsed from its string form. Example: ["12", "57"]
        // resolves business transaction 57. An empty list gives id 0, and a value that is not a
        // number throws NumberFormatException.
        long id = sourceIds.isEmpty() ? 0L : Long.parseLong(String.valueOf(sourceIds.get(sourceIds.size() - 1)));
        BusinessTransaction2 transaction = resolveBusinessTransaction(id, callerChain);
        // When no registry is set, or the registry returns nothing, no context is made and the
        // pending sequence stays for a later call.
        if (transaction == null) {
            return null;
        }
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext context =
                new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext(transaction, this);
        context.setCorrelations(callerChain);
        // The pending sequence is taken and removed, so it applies to one transaction only; it is
        // narrowed to int before the counter is built.
        Long sequence = pendingSequence.get();
        if (sequence != null) {
            pendingSequence.remove();
            context.setSequence(new BoundedCounter(sequence.intValue()));
        }
        return context;
    }

    public void setBusinessTransaction(BusinessTransaction2 transaction) {
        // Wraps the business transaction in a new context and runs it through registerTransaction,
        // so the thread's previous transaction is saved on it.
        registerTransaction(new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext(transaction, this));
    }

    /** Runs the transaction on the current thread, keeping what the thread ran before it. */
    public void registerTransaction(TransactionContext2 transaction) {
        // The thread state is captured before the new transaction is set, so the saved state names
        // the transaction that ran before. Only the common TransactionContext class holds a saved
        // state; other kinds run without one.
        TransactionContext current = getTransactionContext();
        if (transaction instanceof com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext) {
            ((com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext) transaction)
                    .setSavedState(captureThreadState());
        }
        current.setRuntimeState(transaction);
    }

    public boolean shouldResetCurrentNode() {
        // True while the thread's run context has a current node.
        return getCurrentNode() != null;
    }

    public void startMonitoring(TransactionContext2 transaction, RootNodeKey rootNodeKey) {
        getSnapshotManager().addCallGraph(transaction, rootNodeKey);
    }

    public void storeCallGraph(TransactionContext2 transaction) {
        getSnapshotManager().completeSnapshot(transaction);
    }

    /**
     * Ends a transaction the agent stops tracking before it returned (abandoned, or dropped with the other tracked
     * ones): its snapshot and the metrics of its exit calls are closed and it is ended and no longer active, so that
     * its own end later records nothing twice. The timer is the one of the thread it was tracked on.
     */
    public void endTransaction(TransactionContext2 transaction, ThreadTimer timer) {
        // Order matters: the call graph is finalized before a snapshot target stores it, the end
        // handling runs next, and only then is the transaction flagged ended and inactive. Being
        // inactive also keeps restoreThreadState from putting it back on a thread.
        TransactionMonitor.finalizeCallGraph(transaction);
        if (transaction.isSnapshotTarget()) {
            storeCallGraph(transaction);
        }
        TransactionMonitor.onTransactionEnd(transaction);
        transaction.setEnded(true);
        transaction.setActive(false);
    }

    /** Whether a snapshot hands the request data of the transaction on, as the snapshot settings give it. */
    public boolean isPropagationEnabled() {
        return SnapshotService4.isPropagationEnabled();
    }

    public void addHotspotData(TransactionContext2 transaction, HotspotCallTracker tracker) {
        getSnapshotManager().addHotspots(transaction, tracker);
    }

    public void purge(CurrentRequestContext.PurgeReason reason) {
        // Every purge reason has the same effect: the thread's whole context is dropped.
        clearCurrentTransaction();
    }

    /** The transaction that ran on the thread ended: the thread's context no longer runs it. */
    public void onRunContextEnded(TransactionContext2 runContext) {
        TransactionContext current = currentTransaction.get();
        // Compared by identity, so only the run context that ended is cleared; a thread that has
        // moved on to another transaction keeps it.
        if (current != null && current.getRunContext() == runContext) {
            current.clearRuntimeState();
        }
    }

    /**
     * The correlation context a custom activity left on the object; with propagate, it stays on the object for the
     * next consumer.
     */
    public CorrelationContext getCorrelationContext(Object carrier, boolean propagate) {
        // With propagate true, the carrier keeps its context for the next reader; with false, the
        // entry is removed and a second read returns null. A found context becomes this thread's
        // current call, while a miss leaves the current call as it was.
        CorrelationContext context = propagate ? correlationContexts.get(carrier) : correlationContexts.remove(carrier);
        if (context != null) {
            currentCall.set(context);
        }
        return context;
    }

    public CorrelationContext lookupCorrelation(Object carrier) {
        // Reads without removing and without touching the thread's current call.
        return correlationContexts.get(carrier);
    }

    public void setCorrelationContext(Object carrier, CorrelationContext context) {
        // Replaces any context already stored for the same carrier.
        correlationContexts.put(carrier, context);
    }

    /** The correlation header a consumed custom activity brought in, for the transaction the thread starts next. */
    public void setCorrelationHeader(String header) {
        // Stored on the thread context, which is built here if the thread has none.
        getTransactionContext().setIdentifier(header);
    }

    /** The correlation context a consumed custom activity brought in, for the transaction the thread starts next. */
    public void setCorrelationContext(CorrelationContext context) {
        // Stored on the thread context, which is built here if the thread has none.
        getTransactionContext().setConfig(context);
    }

    /** The thread goes on in the custom activity it took last. */
    public void continueCurrentCall() {
        CorrelationContext context = currentCall.get();
        // The current call is dropped only when its correlation is disabled; otherwise it stays
        // and the thread carries on in it.
        if (context != null && context.isCorrelationDisabled()) {
            currentCall.remove();
        }
    }

    /** Ends the custom activity the carrier holds. */
    public void endCall(Object carrier, Object value) {
        // The carrier's entry is removed whichever thread asks, but this thread's current call is
        // cleared only when it is that same context.
        CorrelationContext context = correlationContexts.remove(carrier);
        if (context != null && context == currentCall.get()) {
            currentCall.remove();
        }
    }

    public void endCurrentCall() {
        // Drops only the thread's current call; the carrier's entry in correlationContexts stays
        // until endCall or a non-propagating read removes it.
        currentCall.remove();
    }
}
