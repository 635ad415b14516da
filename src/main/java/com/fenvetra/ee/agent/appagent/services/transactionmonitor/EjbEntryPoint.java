/*
 * Adapts a TransactionMonitor2 to the match point handler lifecycle. The base class holds the
 * match point configuration and the endpoint manager; once the handler has started, each change is
 * copied into the monitor and followed by start, while changes made before that reach the monitor
 * only in doStart. initialize must run before doStart, and stop is not supported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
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

/** Handler of the EJB entry points: the discovery is {@link EjbTransactionMonitor}, the instrumentation {@link TransactionMonitor2}. */
public class EjbEntryPoint extends AbstractMatchPointHandler {
    /**
     * Created with the handler and kept for its whole life; every configuration path below feeds
     * this one monitor.
     */
    private final TransactionMonitor2 monitor = new TransactionMonitor2();
    private final ConfigSource configSource = new TransactionConfigFactory();

    public EjbEntryPoint(AgentContext context) {
        super(context);
    }

    @Override
    public void initialize(ConfigData configData, IConfigManager configManager) {
        // Assumes the config data is service config data; any other type fails the cast.
        monitor.init((ServiceConfigData) configData, configManager);
    }

    @Override
    protected MonitorLogger getTracker() {
        return new DefaultMonitorLogger();
    }

    @Override
    public ConfigSource getConfigFactory() {
        return configSource;
    }

    @Override
    protected void initializeState() {
        // Registers the discovery monitor with the base class's state holder, built on the
        // handler's monitor service.
        this.stateHolder.register(new EjbTransactionMonitor(this.monitorService));
    }

    @Override
    protected String getElementName() {
        return EjbEntryPoint2.EJB_NAME;
    }

    @Override
    public void configure(EntryPointConfig config) throws TransactionMonitorException {
        // The base class records the config first, so getMatchPointConfig below returns the new
        // one.
        super.configure(config);
        // Before start the config is only stored; doStart hands it over later.
        if (isStarted()) {
            monitor.setMatchPointConfig(getMatchPointConfig());
            monitor.start();
        }
    }

    @Override
    public void refreshEndpointDefinitions(List<ServiceEndpointDefinition> defs) {
        super.refreshEndpointDefinitions(defs);
        if (isStarted()) {
            // Both endpoint paths pass the whole endpoint manager again, not only the changed
            // definitions or configs.
            monitor.setEndpointRules(getEndpointManager());
            monitor.start();
        }
    }

    @Override
    public void setMatchConfigs(List<ServiceEndpointMatchConfig> configs) {
        super.setMatchConfigs(configs);
        if (isStarted()) {
            monitor.setEndpointRules(getEndpointManager());
            monitor.start();
        }
    }

    /** Hands the monitor the match-point configuration in force, without installing its bindings again. */
    public void updateConfig(TransactionMatchPointConfig config) {
        // Unlike applyMatchPointConfig, this works whether or not the handler has started and
        // never calls start.
        monitor.updateConfig(config);
    }

    @Override
    public void applyMatchPointConfig(TransactionMatchPointConfig config) {
        if (isStarted()) {
            monitor.updateConfig(config);
            monitor.start();
        }
    }

    @Override
    protected void doStart(InstrumentationContext context, SnapshotService2 snapshotService) {
        // Casts the snapshot service to SnapshotService and gives the monitor the config and
        // endpoints the base class held until now.
        monitor.initialize(context, (SnapshotService) snapshotService, getMatchPointConfig(), getEndpointManager());
        monitor.start();
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }
}
