/*
 * Connects the Struts action discovery to a TransactionMonitorBootstrap. initialize passes the
 * configuration to the monitor, and initializeState registers a StrutsActionEntryPointDetector.
 * Each change method first lets the superclass store the change; only once the handler has started
 * does it push the new match point config or endpoints into the monitor and call instrument.
 * doStart initializes the monitor with the context, snapshot service and stored configuration,
 * then instruments. stop is not supported.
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
import com.fenvetra.matchrule.DefaultMonitorLogger;
import com.fenvetra.matchrule.MonitorLogger;

import java.util.List;

/** Handler of the Struts action entry points: the discovery is {@link StrutsActionEntryPointDetector}, the instrumentation {@link TransactionMonitorBootstrap}. */
public class StrutsActionEntryPoint extends AbstractMatchPointHandler {
    /**
     * Created together with the handler and kept for its whole life; doStart initializes it.
     */
    private final TransactionMonitorBootstrap monitor = new TransactionMonitorBootstrap();
    private final ConfigSource configSource = new TransactionConfigProvider();

    public StrutsActionEntryPoint(AgentContext context) {
        super(context);
    }

    @Override
    public void initialize(ConfigData configData, IConfigManager configManager) {
        monitor.configure(configData, configManager);
    }

    @Override
    protected MonitorLogger getTracker() {
        // A new logger is created on every call, including every call from getElementName.
        return new DefaultMonitorLogger();
    }

    @Override
    public ConfigSource getConfigFactory() {
        return configSource;
    }

    @Override
    protected void initializeState() {
        // Unlike the Spring bean handler, no matched class registry is given to the detector here.
        this.stateHolder.register(new StrutsActionEntryPointDetector(this.monitorService));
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
            monitor.updateMatchPointConfig(getMatchPointConfig());
            monitor.instrument();
        }
    }

    @Override
    public void refreshEndpointDefinitions(List<ServiceEndpointDefinition> defs) {
        super.refreshEndpointDefinitions(defs);
        if (isStarted()) {
            // The endpoint manager is read after the superclass has taken the new definitions, so
            // the monitor sees them.
            monitor.updateServiceEndpoints(getEndpointManager());
            monitor.instrument();
        }
    }

    @Override
    public void setMatchConfigs(List<ServiceEndpointMatchConfig> configs) {
        super.setMatchConfigs(configs);
        if (isStarted()) {
            monitor.updateServiceEndpoints(getEndpointManager());
            monitor.instrument();
        }
    }

    @Override
    public void applyMatchPointConfig(TransactionMatchPointConfig config) {
        // Does not call the superclass, so before start this method does nothing.
        if (isStarted()) {
            monitor.updateMatchPointConfig(config);
            monitor.instrument();
        }
    }

    @Override
    protected void doStart(InstrumentationContext context, SnapshotService2 snapshotService) {
        // initialize must run before instrument, because it supplies the context and configuration
        // that instrument uses.
        monitor.initialize(context, snapshotService, getMatchPointConfig(), getEndpointManager());
        monitor.instrument();
    }

    @Override
    public void stop() {
        // Every call throws, so callers cannot stop this handler.
        throw new UnsupportedOperationException();
    }
}
