/*
 * Declares what the transaction monitor service needs from each kind of entry point: setup from
 * configuration data, endpoint definitions and match configs as the controller sends them, a start
 * with the instrumentation context and snapshot service, and the discovery and naming schemes used
 * to name its transactions. The default methods at the end are other names built on the abstract
 * ones. An implementation supplies isDisabled, initialize, isStarted and getEndpointManager, and
 * gets isAllowed, the second configure, isConfigured and getRules from them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.EntryPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.TransactionMonitorException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;

import java.util.List;
import java.util.Map;

/**
 * The handler of one kind of entry point: the transaction monitor service configures and starts it, and hands it the
 * service endpoint rules the controller sends.
 */
public interface EntryPointDelegate extends NamingContext {

    /**
     * Takes the agent's configuration data and the config manager; the two-argument configure
     * below forwards here.
     */
    void initialize(ConfigData configData, IConfigManager configManager);

    /** Takes the entry point's part of the agent's configuration file, when the service starts. */
    void configure(EntryPointConfig config) throws TransactionMonitorException;

    /** Takes the entry point's part of a changed configuration file. */
    void applyConfig(EntryPointConfig config) throws TransactionMonitorException;

    /** The service endpoint definitions that include calls, first given and then updated. */
    void registerEndpointDefinitions(List<ServiceEndpointDefinition> definitions);

    void setEndpointDefinitions(List<ServiceEndpointDefinition> definitions);

    /** The service endpoint definitions that exclude calls, first given and then updated. */
    void updateEndpointDefinitions(List<ServiceEndpointDefinition> definitions);

    void refreshEndpointDefinitions(List<ServiceEndpointDefinition> definitions);

    /**
     * Receives the instrumentation context and snapshot service the handler runs with;
     * isConfigured reports whatever isStarted returns.
     */
    void start(InstrumentationContext instrumentationContext, SnapshotService2 snapshotService);

    boolean isStarted();

    ServiceEndpointRules getEndpointManager();

    void updateMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs);

    void setMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs);

    /** The discovery that names and starts the transactions of this kind of entry point. */
    TransactionDiscovery getDiscovery();

    /**
     * The only input to isAllowed, which returns its negation.
     */
    boolean isDisabled();

    /** The naming schemes of this kind of entry point, by naming scheme type. */
    Map<String, AgentConfig> getNamingSchemes();

    default boolean isAllowed() {
        return !isDisabled();
    }

    /**
     * An overload told apart from configure(EntryPointConfig) by its argument types; it only
     * forwards to initialize and reads no EntryPointConfig.
     */
    default void configure(ConfigData configData, IConfigManager configManager) {
        initialize(configData, configManager);
    }

    /** @return true once the handler has started, so that new rules are applied as updates */
    default boolean isConfigured() {
        return isStarted();
    }

    /**
     * Another name for getEndpointManager, returning the same rules object.
     */
    default ServiceEndpointRules getRules() {
        return getEndpointManager();
    }
}
