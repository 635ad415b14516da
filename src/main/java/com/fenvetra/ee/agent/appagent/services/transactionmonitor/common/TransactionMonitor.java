/*
 * Keeps the services the transaction monitor service hands over in initialize and acts as the
 * agent-wide entry point for transaction monitoring. Most getters delegate to the AgentContext
 * singleton for the current thread's transaction, record and registries; the rest return state
 * held here. Accessors that use the config manager, instrumentation context, common services or
 * snapshot service need initialize to have run first, since those fields are null until then.
 * Configuration arrives through configure and the apply and set methods, which write volatile
 * fields so request threads see new values without locking. The static onTransactionEnd runs when
 * a transaction ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncTransactionConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MonitorServices;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionStatsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkReporter;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The transaction monitor the transaction monitor service drives: it holds what the service hands it at start,
 * the switches the configuration turns, and answers for the current thread's transaction.
 */
public class TransactionMonitor implements AgentConfig2, MonitorServices {

    private ServiceContext2 serviceContext;
    private AgentContext agentContext;
    private CommonServices commonServices;
    private SnapshotService snapshotService;
    private IConfigManager configManager;
    private InstrumentationContext instrumentationContext;
    private com.fenvetra.ee.util.spi.Scheduler runtime;
    private volatile ConfigData configData;
    /**
     * Starts true; enable and disable flip only this field and tell nothing else.
     */
    private volatile boolean enabled = true;
    private volatile boolean developmentMode;
    /**
     * Copy-on-write, so setDevelopmentMode can notify observers while another thread adds one,
     * without locking.
     */
    private final java.util.List<java.util.Observer> devModeObservers = new java.util.concurrent.CopyOnWriteArrayList<java.util.Observer>();
    private volatile boolean safetyEnabled;
    private BackendConfigurable[] backendConfigurables;
    /**
     * Read by the backend registry's predicate at each call; while it is null, no subtype counts
     * as configurable.
     */
    private ConcurrentKeyedMap<String, BackendConfigurable> backendConfigurableMap;
    private volatile AsyncTransactionConfigs asyncTransactionConfigs;
    private volatile ErrorCollector errorCollector;
    private volatile ErrorConfigurator errorConfigurator;
    private final NetworkReporter networkReporter = new NetworkReporter();
    private final ExitPointSettings exitPointSettings = new ExitPointSettings();
    private final BooleanConfigListener featureFlags = new BooleanConfigListener();
    private final CrossAppSnapshotState crossAppSnapshotState = new CrossAppSnapshotState();
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsRecorder infoPointRecorder;

    /**
     * Null until startMetricReporting runs; until then onTransactionEnd reports nothing.
     */
    private volatile com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMetricsReporter metricsReporter;

    /**
     * Flushes the exit call metrics the ended transaction gathered into the aggregates they are reported from, and
     * reports the metrics of the record it was kept under.
     */
    public static void onTransactionEnd(TransactionContext2 transaction) {
        // This is the common package's TransactionContext, not the imported one; other
        // TransactionContext2 implementations are not flushed.
        if (transaction instanceof com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext) {
            ((com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext) transaction).flushMetrics();
        }
        // Taken from the monitor held by TransactionMonitorService4, because the method is static.
        // The value is copied into a local so that the null check and the call use the same
        // reporter.
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMetricsReporter reporter =
                TransactionMonitorService4.getTransactionMonitor().metricsReporter;
        // Here TransactionContext is the imported type. Reporting needs that type and a non-null
        // correlation; without either, nothing is reported.
        if (reporter != null && transaction instanceof TransactionContext
                && ((TransactionContext) transaction).getCorrelation() != null) {
            reporter.report(((TransactionContext) transaction).getCorrelation());
        }
    }

    /**
     * Reports the ended transactions' metrics through the exit point recorder's store to the kernel's metric side;
     * once the kernel has generated a period's metrics, the store's aggregators begin the next period.
     */
    public void startMetricReporting(final AgentContext context, com.fenvetra.ee.agent.appagent.kernel.ConfigNotifier notifier) {
        // Replaces any earlier reporter. A second call also registers a second observer, because
        // nothing here removes the first one.
        metricsReporter = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMetricsReporter(
                context.getExitPointMetricsRecorder(),
                new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter(), context);
        notifier.register(new java.util.Observer() {
            public void update(java.util.Observable o, Object arg) {
                // Identity comparison with the GENERATION_COMPLETE constant, so every other event
                // is ignored. The recorder is fetched from the context at each event rather than
                // captured once.
                if (arg == com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationEvents.GENERATION_COMPLETE) {
                    context.getExitPointMetricsRecorder().beginMetrics();
                }
            }
        });
    }

    public void initialize(ServiceContext2 serviceContext, AgentContext agentContext, CommonServices commonServices,
                           SnapshotService snapshotService, IConfigManager configManager,
                           InstrumentationContext instrumentationContext, com.fenvetra.ee.util.spi.Scheduler runtime) {
        this.serviceContext = serviceContext;
        this.agentContext = agentContext;
        this.commonServices = commonServices;
        this.snapshotService = snapshotService;
        this.configManager = configManager;
        this.instrumentationContext = instrumentationContext;
        this.runtime = runtime;
        // The registries and the error and endpoint state are installed on the AgentContext
        // singleton; the agentContext argument is only stored in its field.
        AgentContext context = AgentContext.getInstance();
        // getConfigurationChannel dereferences configManager, so initialize throws when it is
        // given no config manager. The registry's callback logs the names it receives at debug
        // level.
        context.setBusinessTransactionRegistry(new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry(
                getConfigurationChannel(), names -> Logger.getLogger(TransactionMonitor.class.getName()).debug(names), runtime,
                new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry(context,
                        com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointMatchers.defaultFilter()), context));
        // The collector is taken from the configurator's error matcher, so error reporting and
        // error configuration share one matcher.
        errorConfigurator = new ErrorConfigurator(instrumentationContext, configManager, commonServices, context, runtime);
        setErrorCollector(errorConfigurator.getErrorMatcher());
        context.setEndpointState(new com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointCache(
                new com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDiagnostics(
                        new ErrorBatchResolver(getConfigurationChannel()), commonServices),
                context, com.fenvetra.ee.agent.configuration.AgentConfiguration.getCurrent()));
        // Without a service context, metric reporting is not started and metricsReporter stays
        // null.
        if (serviceContext != null) {
            startMetricReporting(context, serviceContext.getKernel().getLifeCycleManager().getMetricService().getConfigNotifier());
        }
    }

    /** At each round of the kernel's metrics, an agent event tells when the business transaction limit is reached. */
    public void observeLimit(com.fenvetra.ee.agent.appagent.kernel.AgentContext kernelContext) {
        new LimitEventObserver(kernelContext);
    }

    public void configure(ConfigData configData) {
        this.configData = configData;
    }

    private volatile Object logAppenderConfigs;
    private volatile Object matchSettings;
    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointSettings serviceEndpointState =
            new com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointSettings();
    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointFactory serviceEndpointTracker =
            new com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDetector();
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryManager backendRegistry;

    /** The controller's transaction XML is not applied while the instrumentation engine takes no changes. */
    public boolean isXmlConfigDisabled() {
        // With no instrumentation context the XML stays enabled; it is disabled only when a
        // context exists and refuses remote configuration.
        return instrumentationContext != null && !instrumentationContext.isRemoteConfigAllowed();
    }

    /** The controller changed entities of the business transactions: the registry reads them again. */
    public void applyChangedEntities(java.util.Set changed) {
        BusinessTransactionRegistry registry = getBusinessTransactionRegistry();
        // An empty set, or no registry yet, leaves the registry as it is; apart from emptiness the
        // set's contents are not read.
        if (registry != null && !changed.isEmpty()) {
            registry.refresh();
        }
    }

    public void applyLogAppenderConfigs(Object logAppenderConfigs) {
        this.logAppenderConfigs = logAppenderConfigs;
    }

    /** The controller's log appender settings of the given appender kind, or null when it sent none. */
    public com.fenvetra.ee.controller.api.dto.ILogAppenderConfig getLogAppenderConfig(String key) {
        Object configs = logAppenderConfigs;
        // Anything other than a Map, null included, gives null; a value of another type stored
        // under the key makes the cast throw ClassCastException.
        return configs instanceof java.util.Map
                ? (com.fenvetra.ee.controller.api.dto.ILogAppenderConfig) ((java.util.Map<?, ?>) configs).get(key)
                : null;
    }

    public void applyMatchSettings(Object matchSettings) {
        this.matchSettings = matchSettings;
    }

    /** Applies the bindings that changed configuration altered. */
    public void reloadInstrumentation() {
        // Throws while instrumentationContext is null, as it is before initialize.
        instrumentationContext.applyChanges();
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointSettings getServiceEndpointState() {
        return serviceEndpointState;
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointFactory getServiceEndpointTracker() {
        return serviceEndpointTracker;
    }

    /** The service endpoints known by id, which the ones the controller deleted are removed from. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointState getServiceEndpointRegistry() {
        return AgentContext.getInstance().getEndpointState();
    }

    /** Configures the backend discovery of the exit point handlers with the controller's rules. */
    public synchronized com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryManager getBackendRegistry() {
        // Built once, under the monitor's lock. The predicate reads backendConfigurableMap at each
        // call, so a map set later still takes effect, and it ignores the type argument.
        if (backendRegistry == null) {
            backendRegistry = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryManager(
                    getBusinessTransactionRegistry().getExitCallRegistry(),
                    (type, subType) -> subType != null && backendConfigurableMap != null && backendConfigurableMap.containsKey(subType));
        }
        return backendRegistry;
    }

    /** Keeps the controller's async transaction configs for a manager started later, and hands them to a running one. */
    public void applyAsyncTransactionConfigs(AsyncTransactionConfigs asyncTransactionConfigs) {
        // The configs are stored before they are handed on, so whatever reads the field afterwards
        // sees the same configs a running manager got.
        this.asyncTransactionConfigs = asyncTransactionConfigs;
        AsyncTransactionConfigManager manager = TransactionMonitorService4.getAsyncConfigManager();
        if (manager != null) {
            manager.applyConfigs(asyncTransactionConfigs);
        }
    }

    public AsyncTransactionConfigs getAsyncTransactionConfigs() {
        return asyncTransactionConfigs;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public void setDevelopmentMode(boolean developmentMode) {
        // Observers hear only real changes, so setting the same mode twice notifies them once.
        // Each is called with a null Observable and the new mode as a Boolean.
        boolean changed = this.developmentMode != developmentMode;
        this.developmentMode = developmentMode;
        if (changed) {
            for (java.util.Observer observer : devModeObservers) {
                observer.update(null, Boolean.valueOf(developmentMode));
            }
        }
    }

    public boolean isDevelopmentMode() {
        return developmentMode;
    }

    /** The observer hears a Boolean each time development mode is switched. */
    public void addDevModeObserver(java.util.Observer observer) {
        devModeObservers.add(observer);
    }

    public void setMonitoringEnabled(boolean monitoringEnabled) {
        // Writes a static field of TransactionMonitorService4, so the setting is shared rather
        // than held by this instance.
        TransactionMonitorService4.monitoringEnabled = monitoringEnabled;
    }

    public void setSafetyEnabled(boolean safetyEnabled) {
        this.safetyEnabled = safetyEnabled;
    }

    /**
     * The array is stored as given.
     */
    public void setBackendConfigurables(BackendConfigurable[] backendConfigurables) {
        this.backendConfigurables = backendConfigurables;
    }

    public void setBackendConfigurableMap(ConcurrentKeyedMap<String, BackendConfigurable> backendConfigurableMap) {
        this.backendConfigurableMap = backendConfigurableMap;
    }

    public ServiceContext2 getServiceContext() {
        return serviceContext;
    }

    /** What publishes the agent's events from the service's kernel context, or null. */
    public com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel getAgentKernel() {
        // Only a service context that is an AgentKernel2 supplies the publisher; any other
        // context, or null, gives null.
        return serviceContext instanceof com.fenvetra.ee.agent.appagent.kernel.AgentKernel2
                ? ((com.fenvetra.ee.agent.appagent.kernel.AgentKernel2) serviceContext).getEventPublisher() : null;
    }

    public InstrumentationContext getInstrumentationContext() {
        return instrumentationContext;
    }

    public SnapshotService getSnapshotService() {
        return snapshotService;
    }

    /** The snapshot service as its implementation, for what only it offers. */
    public com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4 getSnapshotContext() {
        // Cast without a check: a snapshot service of another type throws ClassCastException, and
        // null comes back as null.
        return (com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4) snapshotService;
    }

    public com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4 getLeafSampleHandler() {
        return getSnapshotContext();
    }

    public CommonServices getEventService() {
        // Throws while commonServices is null, as it is before initialize.
        return commonServices.getEventService();
    }

    public IConfigManager getConfigManager() {
        return configManager;
    }

    public IConfigurationChannel getConfigurationChannel() {
        return configManager.getIConfigChannel();
    }

    /**
     * @return the registration channel, which reports the application server's version, or null
     */
    public com.fenvetra.ee.agent.appagent.kernel.config.xml.RegistrationConfigChannel getServerInfo() {
        // A missing config manager gives null instead of throwing, and so does a channel of any
        // other type.
        IConfigurationChannel channel = configManager == null ? null : getConfigurationChannel();
        return channel instanceof com.fenvetra.ee.agent.appagent.kernel.config.xml.RegistrationConfigChannel
                ? (com.fenvetra.ee.agent.appagent.kernel.config.xml.RegistrationConfigChannel) channel : null;
    }

    public IConfigurationChannel getAgentStatus() {
        return getConfigurationChannel();
    }

    /** The context of the current thread, whose run context is the transaction it runs. */
    @Override
    public TransactionContext getTransactionContext() {
        return AgentContext.getInstance().getTransactionContext();
    }

    public TransactionContext getCurrentContext() {
        return AgentContext.getInstance().getTransactionContext();
    }

    /** The transaction the current thread runs, or null. */
    public TransactionContext2 getCurrentTransactionContext() {
        // getCurrentTransaction, getRuntimeState and getActiveTransaction return this same run
        // context.
        return AgentContext.getInstance().getCurrentRunContext();
    }

    /** In strict mode a call that belongs to a transaction ran on a thread that has none: it is logged. */
    public void handleMissingTransactionContext() {
        Logger logger = Logger.getLogger(TransactionMonitor.class.getName());
        // Checked first so the message string is built only when debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug("no transaction context on thread " + Thread.currentThread().getName());
        }
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadTimer getThreadTimer(TransactionContext2 transaction) {
        return AgentContext.getInstance().getThreadTimer(transaction);
    }

    public TransactionContext2 getCurrentTransaction() {
        return AgentContext.getInstance().getCurrentRunContext();
    }

    public TransactionContext2 getRuntimeState() {
        return AgentContext.getInstance().getCurrentRunContext();
    }

    /**
     * Collectors keyed by correlation object. A put under an equal key replaces the earlier
     * collector, remove gives null for an unknown key, and null keys or values throw
     * NullPointerException.
     */
    private final java.util.concurrent.ConcurrentHashMap<Object, ExitCallCollector> correlations = new java.util.concurrent.ConcurrentHashMap<Object, ExitCallCollector>();

    public void putCorrelation(Object key, ExitCallCollector collector) {
        correlations.put(key, collector);
    }

    public ExitCallCollector removeCorrelation(Object key) {
        return correlations.remove(key);
    }

    /**
     * 60 * 1000 = 60000 ms, one minute.
     */
    private static final long DEFAULT_TIMEOUT_MS = 60 * 1000L;

    /** How long a record waits for the thread that continues it, when its definition names no time. */
    public long getDefaultTimeout() {
        return DEFAULT_TIMEOUT_MS;
    }

    /** A transaction of the business transaction, not yet running on any thread. */
    public TransactionContext2 createTransactionContext(BusinessTransaction2 transaction) {
        return new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext(transaction, AgentContext.getInstance());
    }

    /**
     * Runs the transaction on the current thread for the record that waited for it; a definition that names a time
     * limit gives the record that limit.
     */
    public void applyTransactionRecord(TransactionContext2 transaction, TransactionRecord record, TransactionDefinition definition, boolean async) {
        // The transaction is registered on the thread before the thread's context is read and
        // given the record.
        AgentContext.getInstance().registerTransaction(transaction);
        TransactionContext context = AgentContext.getInstance().getTransactionContext();
        context.setSession(record);
        record.setAsync(async);
        // With no definition, or a timeout of 0 or less, the record's timestamp and origin are
        // left as they were.
        if (definition != null && definition.getTimeout() > 0) {
            record.setTimestampAndOrigin(definition.getTimeout(), context);
        }
    }

    /** The custom activity named the transaction the interceptor of the definition starts on this thread. */
    public void reportActivity(String name, int definitionIndex, BaseTransactionInterceptor interceptor) {
        TransactionContext context = AgentContext.getInstance().getTransactionContext();
        // On a thread without a context, the name is dropped.
        if (context != null) {
            context.setNameHint(name);
        }
    }

    public void setCorrelationHeader(String header) {
        AgentContext.getInstance().setCorrelationHeader(header);
    }

    public void setCorrelationContext(com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationContext context) {
        AgentContext.getInstance().setCorrelationContext(context);
    }

    public TransactionContext2 getActiveTransaction() {
        return AgentContext.getInstance().getCurrentRunContext();
    }

    public BusinessTransaction2 findBusinessTransaction(Long id) {
        // Throws when no registry is installed yet, as before initialize.
        return getBusinessTransactionRegistry().findById(id);
    }

    public BusinessTransactionRegistry getBusinessTransactionRegistry() {
        return AgentContext.getInstance().getBusinessTransactionRegistry();
    }

    /**
     * Lock-free counters that only ever increase.
     */
    private final java.util.concurrent.atomic.AtomicLong matchedTransactions = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong registeredTransactions = new java.util.concurrent.atomic.AtomicLong();

    /** A request matched a business transaction the registry knows. */
    public void onBusinessTransactionMatched() {
        matchedTransactions.incrementAndGet();
    }

    /** A business transaction was handed to the registry for a request that matched none. */
    public void onBusinessTransactionRegistered() {
        registeredTransactions.incrementAndGet();
    }

    /** Runs the business transaction on the current thread. */
    public void setCurrentBusinessTransaction(BusinessTransaction2 transaction) {
        AgentContext.getInstance().setBusinessTransaction(transaction);
    }

    /** The metric settings of the business transactions registered on a request. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsSettings getRegistrationContext() {
        return AgentContext.getInstance().getOverflowTransactions();
    }

    public ExitCallTracker getExitCallTracker() {
        return AgentContext.getInstance().getExitCallTracker();
    }

    /** Opens for the current thread the record of a POJO entry point of that name; false when the thread runs no transaction. */
    public boolean beginTransaction(String name) {
        // Opens the record as a POJO entry point of the POJO transaction type, with a null third
        // argument; the result is true when the agent context returns a non-null record.
        return AgentContext.getInstance().beginTransaction(
                com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType.POJO,
                com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType.POJO, null, name) != null;
    }

    /** Forgets the correlation key the thread's last request arrived with, before the next one is read. */
    public void beginCorrelation() {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.CorrelationContext.clearCorrelation();
    }

    /** Keeps the correlation key for the thread and continues the calling transaction from it; true when it did. */
    public boolean applyCorrelationKey(String key) {
        // The key is stored for the thread before it is processed, so it stays set even when
        // processing does not continue a transaction.
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.CorrelationContext.setCorrelation(key);
        return com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator.processIncomingHeader(key);
    }

    public TransactionThreadState getThreadState() {
        // Builds a new TransactionThreadState from the agent context singleton on every call.
        return new TransactionThreadState(AgentContext.getInstance());
    }

    public TransactionRecord getTransactionRecord() {
        return AgentContext.getInstance().getTransactionRecord();
    }

    public void setErrorCollector(ErrorCollector errorCollector) {
        this.errorCollector = errorCollector;
    }

    /** Where the interceptors hand the errors they see; null until the error service has started. */
    public ErrorCollector getErrorReporter() {
        return errorCollector;
    }

    public ErrorCollector getErrorProcessor() {
        return errorCollector;
    }

    /** The error settings of the agent; null until the transaction monitor is initialized. */
    public ErrorConfigurator getErrorConfigurator() {
        return errorConfigurator;
    }

    public boolean isReportingEnabled() {
        // Follows the static detail mode of TransactionMonitorService4, not a field of this
        // instance.
        return TransactionMonitorService4.isDetailModeEnabled();
    }

    public NetworkReporter getNetworkReporter() {
        return networkReporter;
    }

    public ExitPointSettings getExitPointConfig() {
        return exitPointSettings;
    }

    public BooleanConfigListener getFeatureFlags() {
        return featureFlags;
    }

    /** Logs the transaction context and thread state of the current thread, when the logger takes the level. */
    public void logState(Logger logger, Level level) {
        // A level passes when it is at or above the logger's effective level. Example: with an
        // effective INFO, DEBUG is skipped, while WARN passes and, being above DEBUG, is written
        // with info.
        if (level.isGreaterOrEqual(logger.getEffectiveLevel())) {
            String state = "Transaction context " + getTransactionContext() + ", thread state " + getThreadState();
            if (Level.DEBUG.isGreaterOrEqual(level)) {
                logger.debug(state);
            } else {
                logger.info(state);
            }
        }
    }

    /** Whether the feature the given property switches off is switched off. */
    public boolean isFeatureDisabled(String propertyName) {
        return featureFlags.isEnabled(propertyName);
    }

    public boolean isExitCallTrackingEnabled() {
        // Reads the static trackAsync flag of TransactionMonitorService4.
        return TransactionMonitorService4.trackAsync;
    }

    public boolean shouldPublishExitCall(TransactionContext context) {
        // Null contexts and disabled ones publish nothing.
        return context != null && !context.isDisabled();
    }

    public ExitCallStats getBackendMetrics() {
        return AgentContext.getInstance().getApplicationStats();
    }

    public ExitCallStats getExitCallLog() {
        return AgentContext.getInstance().getExitCallMetrics();
    }

    public ExitCallStats getBackendHealthReporter() {
        return AgentContext.getInstance().getDataGatherer();
    }

    public TransactionStatsReporter getStatsReporter() {
        return TransactionStatsReporter.getInstance();
    }

    /** Gives a transaction that ended outside its thresholds the user experience it had and a snapshot. */
    public void checkSnapshotTrigger(TransactionContext2 context, long transactionId) {
        // The comparison stored as the transaction's profile decides the user experience; a null
        // profile makes this throw.
        ThresholdComparison comparison = context.getProfile();
        RequestUserExperience experience = ThresholdComparison.toUserExperience(comparison.getResult());
        context.setUserExperience(experience);
        // A snapshot is made only for an experience other than NORMAL, and only once, since a
        // transaction that already has one keeps it. The engine passed is null when there is no
        // snapshot service.
        if (experience != RequestUserExperience.NORMAL && context.getSnapshot() == null) {
            com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4 snapshots = getSnapshotContext();
            context.setSnapshot(context.createSnapshot(comparison.getMessage(), String.valueOf(transactionId),
                    snapshots != null ? snapshots.getSnapshotEngine() : null));
            markTransactionSnapshot(context);
        }
    }

    /** @return true when data gatherers are set on the transaction's business transaction */
    public boolean needsDataCollection(TransactionContext2 context) {
        BusinessTransaction2 transaction = context.getBusinessTransaction();
        // True for any non-null id collection, even an empty one.
        return transaction != null && transaction.getDataGathererIds() != null;
    }

    /**
     * Ends the sampling of the transaction's snapshot, so that its call graph takes no more calls; the snapshot
     * service completes the snapshot afterwards (storeCallGraph), once it has its end time and chain.
     */
    public static void finalizeCallGraph(TransactionContext2 context) {
        SnapshotContext snapshot = context.getSnapshot();
        // Transactions without a snapshot are skipped, and so are completed snapshots; only a
        // snapshot not yet completed has its call graph finished.
        if (snapshot != null && !snapshot.isCompleted()) {
            snapshot.finishCallGraph();
        }
    }

    /** Marks the transaction as one a snapshot is taken of. */
    public static void markTransactionSnapshot(TransactionContext2 context) {
        context.setSnapshotEnabled(true);
    }

    public CrossAppSnapshotState getCrossAppSnapshotState() {
        return crossAppSnapshotState;
    }

    /** The recorder of the information point metrics, made on first use; it reports to the kernel's metric side. */
    public synchronized com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsRecorder getInfoPointRecorder() {
        // Made lazily under the monitor's lock, so concurrent first calls share one recorder.
        if (infoPointRecorder == null) {
            infoPointRecorder = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsRecorder(AgentContext.kernelMetrics());
        }
        return infoPointRecorder;
    }
}
