package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The agent as the transaction monitor service sees it: it is given the service's monitor, switches monitoring on
 * and off, and keeps the application configuration the controller sent last.
 */
public class AgentConfigApplier {

    private static final AgentConfigApplier AGENT = new AgentConfigApplier();

    private volatile ApplicationConfiguration applicationConfiguration;
    private volatile TransactionMonitor transactionMonitor;

    public static AgentConfigApplier getAgent() {
        return AGENT;
    }

    public void registerInterceptors(EntryPointDelegate[] entryPointDelegates, BackendConfigurable[] backendConfigurables,
                                     ConcurrentKeyedMap<String, BackendConfigurable> backendConfigurableMap,
                                     TransactionMonitor transactionMonitor) {
        this.transactionMonitor = transactionMonitor;
    }

    public TransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }

    public void setEnabled(boolean enabled) {
        TransactionMonitorService4.monitoringEnabled = enabled;
    }

    public boolean isEnabled() {
        return TransactionMonitorService4.monitoringEnabled;
    }

    public void applyConfiguration(ApplicationConfiguration configuration, TransactionMonitorService4 service, Logger logger) {
        applicationConfiguration = configuration;
        if (logger.isDebugEnabled()) {
            logger.debug("application configuration of " + configuration.getLastModificationTimestamp() + " applied to " + service.getName());
        }
    }

    public ApplicationConfiguration getApplicationConfiguration() {
        return applicationConfiguration;
    }
}
