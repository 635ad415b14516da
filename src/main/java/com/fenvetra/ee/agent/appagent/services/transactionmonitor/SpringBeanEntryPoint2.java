/*
 * Connects the Spring bean discovery to a TransactionMonitorService6. initialize passes the
 * configuration to the monitor. initializeState registers a SpringBeanEntryPoint discovery that
 * reports each matched class to the monitor. Each change method first lets the superclass store
 * the change; only once the handler has started does it push the new match point config or
 * endpoints into the monitor and call refresh. doStart gives the monitor the context, snapshot
 * service and stored configuration, then refreshes it; stop only clears the started flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.EntryPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.TransactionMonitorException;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.matchrule.MonitorLogger;
import com.fenvetra.matchrule.SpringBeanRuleParser;

import java.util.List;

/** Handler of the Spring bean entry points: the discovery is {@link SpringBeanEntryPoint}, the instrumentation {@link TransactionMonitorService6}. */
public class SpringBeanEntryPoint2 extends AbstractMatchPointHandler {
    /**
     * The monitor receives this handler while the handler is still being constructed, after the
     * superclass constructor has finished.
     */
    private final TransactionMonitorService6 monitor = new TransactionMonitorService6(this);
    /**
     * One config source instance serves the handler for its whole life.
     */
    private final ConfigSource configSource = new TransactionConfigFactory();

    public SpringBeanEntryPoint2(AgentContext context) {
        super(context);
    }

    @Override
    public void initialize(ConfigData configData, IConfigManager configManager) {
        monitor.initialize(configData, configManager);
    }

    @Override
    protected MonitorLogger getTracker() {
        // A new parser is created on every call, including every call from getElementName.
        return new SpringBeanRuleParser();
    }

    @Override
    public ConfigSource getConfigFactory() {
        return configSource;
    }

    @Override
    protected void initializeState() {
        SpringBeanEntryPoint discovery = new SpringBeanEntryPoint(this.monitorService);
        // The monitor acts as the matched class registry, so every class the discovery matches
        // reaches the instrumentation side.
        discovery.setMatchedClassRegistry(monitor);
        this.stateHolder.register(discovery);
    }

    @Override
    protected String getElementName() {
        return getTracker().getRuleElementName();
    }

    @Override
    public void configure(EntryPointConfig config) throws TransactionMonitorException {
        super.configure(config);
        // Before start, the change stays stored in the superclass only; doStart reads it later
        // through getMatchPointConfig.
        if (isStarted()) {
            monitor.setMatchPointConfig(getMatchPointConfig());
            monitor.refresh();
        }
    }

    @Override
    public void refreshEndpointDefinitions(List<ServiceEndpointDefinition> defs) {
        super.refreshEndpointDefinitions(defs);
        if (isStarted()) {
            // The endpoint manager is read after the superclass has taken the new definitions, so
            // the monitor sees them.
            monitor.setServiceEndpoints(getEndpointManager());
            monitor.refresh();
        }
    }

    @Override
    public void setMatchConfigs(List<ServiceEndpointMatchConfig> configs) {
        super.setMatchConfigs(configs);
        if (isStarted()) {
            monitor.setServiceEndpoints(getEndpointManager());
            monitor.refresh();
        }
    }

    @Override
    public void applyMatchPointConfig(TransactionMatchPointConfig config) {
        // Unlike the other change methods, this one does not call the superclass, and it does
        // nothing before start.
        if (isStarted()) {
            monitor.updateConfig(config);
            monitor.refresh();
        }
    }

    @Override
    protected void doStart(InstrumentationContext context, SnapshotService2 snapshotService) {
        // Passes the latest stored configuration, so changes that arrived before start are
        // included.
        monitor.start(context, snapshotService, getMatchPointConfig(), getEndpointManager());
        monitor.refresh();
    }

    /** Stops handing configuration changes to the monitor, the counterpart of {@link #start}. */
    @Override
    public void stop() {
        // Only the flag is cleared; the monitor itself is not told.
        started = false;
    }
}
