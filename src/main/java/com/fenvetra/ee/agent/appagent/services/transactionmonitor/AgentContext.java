package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumTransactionManager;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The transaction monitor's view of the running agent: the transaction context of the current thread, and the
 * monitor and settings the interceptors reach through it.
 */
public class AgentContext implements ComponentProvider {

    private static final AgentContext INSTANCE = new AgentContext();

    /** The most exit call names given a correlation id. */
    private static final int MAX_EXIT_CALL_NAMES = 10000;

    private static volatile TransactionMonitorService5 configurationService;

    private final ExitCallTracker exitCallTracker = new ExitCallTracker(MAX_EXIT_CALL_NAMES);

    private final ThreadLocal<TransactionContext> currentTransaction = new ThreadLocal<TransactionContext>();

    private volatile BusinessTransactionRegistry businessTransactionRegistry;

    private volatile boolean captureForced;

    private ExitPointMetricsRecorder exitPointMetricsRecorder;

    private DiagnosticMetricsReporter diagnosticMetricsReporter;

    /** Transactions not started because the agent was disabled, overloaded or unregistered. */
    private final AtomicLong skippedTransactions = new AtomicLong();

    /** The end user monitoring state of the request the thread serves, made on the thread's first use. */
    private final ThreadLocal<EumTransactionManager> eumContext = new ThreadLocal<EumTransactionManager>() {
        @Override
        protected EumTransactionManager initialValue() {
            return new EumTransactionManager();
        }
    };

    public static AgentContext getInstance() {
        return INSTANCE;
    }

    public static AgentContext getCurrent() {
        return INSTANCE;
    }

    public static void register(TransactionMonitorService5 service) {
        configurationService = service;
    }

    public static TransactionMonitor getTransactionMonitor() {
        return TransactionMonitorService4.getTransactionMonitor();
    }

    public static TransactionMonitor getAgentConfig() {
        return getTransactionMonitor();
    }

    public static String getComponentId() {
        return TransactionMonitorService4.getComponentIdString();
    }

    public static int getSlowThreshold() {
        return TransactionMonitorService4.getSlowThreshold();
    }

    public boolean isDisabled() {
        return !TransactionMonitorService4.monitoringEnabled;
    }

    public IConfigurationChannel getConfigChannel() {
        return getTransactionMonitor().getConfigurationChannel();
    }

    public IConfigurationChannel getConfigurationChannel() {
        return getConfigChannel();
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
        if (exitPointMetricsRecorder == null) {
            exitPointMetricsRecorder = new ExitPointMetricsRecorder(kernelMetrics(), this);
        }
        return exitPointMetricsRecorder;
    }

    /** The reporter of the diagnostic metrics, made on first use; it reports to the kernel's metric side. */
    public synchronized DiagnosticMetricsReporter getDiagnosticMetricsReporter() {
        if (diagnosticMetricsReporter == null) {
            diagnosticMetricsReporter = new DiagnosticMetricsReporter(kernelMetrics());
        }
        return diagnosticMetricsReporter;
    }

    private static com.fenvetra.ee.agent.appagent.kernel.AgentContext kernelMetrics() {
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

    public void skipTransaction() {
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

    public CommonServices getEventService() {
        return getTransactionMonitor().getEventService();
    }

    public SnapshotService getSnapshotService() {
        return getTransactionMonitor().getSnapshotService();
    }

    /** Where the interceptors register the calls to a named class as calls of a type. */
    public CallTypeRegistry getCallTypeRegistry() {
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

    public TransactionContext getCurrentTransaction() {
        return currentTransaction.get();
    }

    public TransactionContext getCurrentContext() {
        return currentTransaction.get();
    }

    public TransactionContext getCurrentTransactionContext() {
        return currentTransaction.get();
    }

    public void setCurrentTransaction(TransactionContext transaction) {
        currentTransaction.set(transaction);
    }

    public void clearCurrentTransaction() {
        currentTransaction.remove();
    }

    public void resetThreadContext() {
        currentTransaction.remove();
    }

    public void activate(TransactionContext transaction) {
        transaction.setActive(true);
    }

    public void detachTransaction(TransactionContext transaction) {
        transaction.setActive(false);
        if (currentTransaction.get() == transaction) {
            currentTransaction.remove();
        }
    }

    /** The runtime state of the current thread's transaction, or null when the thread runs none. */
    public TransactionContext getTransactionContext() {
        return currentTransaction.get();
    }

    /** The transaction running on the current thread, or null. */
    public TransactionContext2 getCurrentRunContext() {
        TransactionContext context = currentTransaction.get();
        return context == null ? null : context.getRunContext();
    }

    public TransactionContext getTransactionContext2() {
        return currentTransaction.get();
    }

    public TransactionContext getRequestContext() {
        return currentTransaction.get();
    }

    public TransactionContext getActiveTransaction() {
        return currentTransaction.get();
    }

    /** The record of the current thread's transaction, or null when the thread runs none. */
    public TransactionRecord getTransactionRecord() {
        TransactionContext transaction = currentTransaction.get();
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

    public TransactionNode getCurrentNode() {
        TransactionContext2 state = getTransactionContext();
        return state == null ? null : state.getCurrentNode();
    }

    public TransactionNode getCurrentTransactionNode() {
        return getCurrentNode();
    }

    public BusinessTransaction2 getBusinessTransaction(Long id) {
        return getBusinessTransactionRegistry().findById(id);
    }

    public java.util.Collection<Long> getBusinessTransactionIds() {
        return getBusinessTransactionRegistry().getIds();
    }

    /** An SLA of a business transaction is checked once it had a call in the interval. */
    public int getMinimumRequestCount() {
        return 1;
    }

    public boolean isDevModeEnabled() {
        return getTransactionMonitor().isDevelopmentMode();
    }

    public boolean isEnabled() {
        return isDevModeEnabled();
    }

    /** The observer hears a Boolean each time development mode is switched. */
    public void addDevModeObserver(java.util.Observer observer) {
        getTransactionMonitor().addDevModeObserver(observer);
    }

    public void addListener(java.util.Observer observer) {
        addDevModeObserver(observer);
    }

    private final AsyncTransactionTracker asyncTracker = new AsyncTransactionTracker();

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
        if (collector == null || transaction.getErrors() == null) {
            return;
        }
        for (ErrorInfo error : transaction.getErrors()) {
            collector.report(error);
        }
        transaction.setErrorFlag(true);
    }

    public ThreadContextState captureThreadState() {
        return new ThreadContextState(currentTransaction.get());
    }

    /** Puts back the transaction the thread ran; with clearWhenNone, a thread that ran none is left with none. */
    public void restoreThreadState(ThreadContextState state, boolean clearWhenNone) {
        TransactionContext previous = state == null ? null : state.getTransaction();
        if (previous != null) {
            currentTransaction.set(previous);
        } else if (clearWhenNone) {
            currentTransaction.remove();
        }
    }

    /** The business transaction of the given id reached over the given callers, made when it is not known yet. */
    public BusinessTransaction2 resolveBusinessTransaction(long id, java.util.List<CallerChainEntry> callerChain) {
        BusinessTransactionRegistry registry = getBusinessTransactionRegistry();
        return registry == null ? null : registry.getOrCreate(id, callerChain);
    }

    /** Starts a transaction of the business transaction on the current thread. */
    public void startBusinessTransaction(BusinessTransaction2 businessTransaction) {
        setCurrentTransaction((TransactionContext) (TransactionContext2)
                new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext(businessTransaction, this));
    }

    // ---- what the HTTP, JDBC and service endpoint interceptors read

    private volatile com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorConfigurator errorConfigurator;

    private volatile com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointState endpointState;

    /** The switches below are read by the interceptors; nothing in the agent turns them on yet. */
    private volatile boolean filteredSqlCache;
    private volatile boolean containerParameters;
    private volatile boolean namingDeferred;
    private volatile boolean methodSplitSupported;
    private volatile boolean payloadSplitEnabled;
    private volatile boolean errorCorrelationEnabled;
    private volatile boolean defaultErrorCodesEnabled = true;

    /** The maps of the bounded statement caches, held weakly so that a cache that is dropped goes with them. */
    private final java.util.Set<Object> statementMaps =
            java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(new java.util.WeakHashMap<Object, Boolean>()));

    /** Whether the error of the current thread's request was handled already. */
    private final ThreadLocal<ErrorState> errorState = new ThreadLocal<ErrorState>() {
        @Override
        protected ErrorState initialValue() {
            return new ErrorState();
        }
    };

    /** The error settings of the agent; null until the error service has started. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorConfigurator getErrorConfigurator() {
        return errorConfigurator;
    }

    public void setErrorConfigurator(com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorConfigurator errorConfigurator) {
        this.errorConfigurator = errorConfigurator;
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
        return com.fenvetra.ee.util.string.StringUtils.parseBoolean(getNodeProperty(propertyName));
    }

    /** The comma separated values of the node property of that name; none when it is not set. */
    public String[] getPropertyValues(String propertyName) {
        return com.fenvetra.ee.util.string.StringUtils.splitToArray(getNodeProperty(propertyName));
    }

    private String getNodeProperty(String propertyName) {
        TransactionMonitor monitor = getTransactionMonitor();
        IConfigManager configManager = monitor == null ? null : monitor.getConfigManager();
        return configManager == null ? null : configManager.getNodeProperty(propertyName);
    }

    public boolean useFilteredSqlCache() {
        return filteredSqlCache;
    }

    public void registerStatementMaps(Object statementMaps) {
        this.statementMaps.add(statementMaps);
    }

    /** Whether request parameters are read from the container even where the agent parses them itself. */
    public boolean useContainerParameters() {
        return containerParameters;
    }

    public ErrorState getErrorState() {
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

    /** The error state of a thread's request. */
    public static final class ErrorState {
        private boolean errorHandled;

        public boolean isErrorHandled() {
            return errorHandled;
        }

        public void setErrorHandled(boolean errorHandled) {
            this.errorHandled = errorHandled;
        }
    }
}
