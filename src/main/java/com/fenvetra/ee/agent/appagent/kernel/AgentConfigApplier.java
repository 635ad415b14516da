/*
 * Bridges the transaction monitor service to the kernel. One shared instance hands handler
 * registration to the agent AgentBootstrap holds, flips the service's static monitoring flag and,
 * at debug level, logs each applied application configuration.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The agent as the transaction monitor service sees it: it has the loaded kind of agent register its entry and exit
 * points, switches monitoring on and off and logs each application configuration the controller sends.
 */
public class AgentConfigApplier {

    /**
     * Created eagerly at class initialization; getAgent returns this same instance every time.
     */
    private static final AgentConfigApplier AGENT = new AgentConfigApplier();

    public static AgentConfigApplier getAgent() {
        return AGENT;
    }

    public void registerInterceptors(EntryPointDelegate[] entryPointDelegates, BackendConfigurable[] backendConfigurables,
                                     ConcurrentKeyedMap<String, BackendConfigurable> backendConfigurableMap,
                                     TransactionMonitor transactionMonitor) {
        // The agent's initExitPointHandlers fills the handler arrays and the keyed map, given the
        // context from AgentContext.getInstance().
        AgentBootstrap.getAgent().initExitPointHandlers(entryPointDelegates, backendConfigurables, backendConfigurableMap,
                AgentContext.getInstance());
    }

    public void setEnabled(boolean enabled) {
        // Writes a static field, so the switch applies to every TransactionMonitorService4 at once
        // rather than to one service.
        TransactionMonitorService4.monitoringEnabled = enabled;
    }

    public void applyConfiguration(ApplicationConfiguration configuration, TransactionMonitorService4 service, Logger logger) {
        // The check keeps the message from being built when debug logging is off. Beyond this log
        // line, nothing of the configuration is acted on here.
        if (logger.isDebugEnabled()) {
            logger.debug("application configuration of " + configuration.getLastModificationTimestamp() + " applied to " + service.getName());
        }
    }
}
