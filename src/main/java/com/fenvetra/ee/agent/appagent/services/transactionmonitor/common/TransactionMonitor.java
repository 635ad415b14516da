package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncTransactionConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MonitorServices;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;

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
    private AgentRuntime runtime;
    private volatile ConfigData configData;
    private volatile boolean enabled = true;
    private volatile boolean developmentMode;
    private volatile boolean safetyEnabled;
    private BackendConfigurable[] backendConfigurables;
    private ConcurrentKeyedMap<String, BackendConfigurable> backendConfigurableMap;
    private volatile AsyncTransactionConfigs asyncTransactionConfigs;

    public void initialize(ServiceContext2 serviceContext, AgentContext agentContext, CommonServices commonServices,
                           SnapshotService snapshotService, IConfigManager configManager,
                           InstrumentationContext instrumentationContext, AgentRuntime runtime) {
        this.serviceContext = serviceContext;
        this.agentContext = agentContext;
        this.commonServices = commonServices;
        this.snapshotService = snapshotService;
        this.configManager = configManager;
        this.instrumentationContext = instrumentationContext;
        this.runtime = runtime;
    }

    public void configure(ConfigData configData) {
        this.configData = configData;
    }

    /** Keeps the controller's async transaction configs for a manager started later, and hands them to a running one. */
    public void applyAsyncTransactionConfigs(AsyncTransactionConfigs asyncTransactionConfigs) {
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
        this.developmentMode = developmentMode;
    }

    public void setMonitoringEnabled(boolean monitoringEnabled) {
        TransactionMonitorService4.monitoringEnabled = monitoringEnabled;
    }

    public void setSafetyEnabled(boolean safetyEnabled) {
        this.safetyEnabled = safetyEnabled;
    }

    public void setBackendConfigurables(BackendConfigurable[] backendConfigurables) {
        this.backendConfigurables = backendConfigurables;
    }

    public void setBackendConfigurableMap(ConcurrentKeyedMap<String, BackendConfigurable> backendConfigurableMap) {
        this.backendConfigurableMap = backendConfigurableMap;
    }

    public ServiceContext2 getServiceContext() {
        return serviceContext;
    }

    public InstrumentationContext getInstrumentationContext() {
        return instrumentationContext;
    }

    public SnapshotService getSnapshotService() {
        return snapshotService;
    }

    public CommonServices getEventService() {
        return commonServices.getEventService();
    }

    public IConfigManager getConfigManager() {
        return configManager;
    }

    public IConfigurationChannel getConfigurationChannel() {
        return configManager.getIConfigChannel();
    }

    public IConfigurationChannel getAgentStatus() {
        return getConfigurationChannel();
    }

    @Override
    public TransactionContext getTransactionContext() {
        return AgentContext.getInstance().getCurrentTransaction();
    }

    public TransactionContext getCurrentContext() {
        return AgentContext.getInstance().getCurrentTransaction();
    }

    public TransactionContext2 getCurrentTransactionContext() {
        return AgentContext.getInstance().getTransactionContext();
    }

    public TransactionContext2 getCurrentTransaction() {
        return AgentContext.getInstance().getTransactionContext();
    }

    public TransactionContext2 getRuntimeState() {
        return AgentContext.getInstance().getTransactionContext();
    }

    public TransactionContext2 getActiveTransaction() {
        return AgentContext.getInstance().getTransactionContext();
    }

    public BusinessTransactionRegistry getBusinessTransactionRegistry() {
        return AgentContext.getInstance().getBusinessTransactionRegistry();
    }

    public ExitCallTracker getExitCallTracker() {
        return AgentContext.getInstance().getExitCallTracker();
    }

    public TransactionThreadState getThreadState() {
        return new TransactionThreadState(AgentContext.getInstance());
    }

    public TransactionRecord getTransactionRecord() {
        return AgentContext.getInstance().getTransactionRecord();
    }
}
