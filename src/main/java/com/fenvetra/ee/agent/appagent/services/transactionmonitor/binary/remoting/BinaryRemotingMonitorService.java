/*
 * Sets up binary remoting instrumentation by building two handlers from the config manager in
 * initialize: a session-level BCI setup and a CQL match-point handler. doStart gives both the
 * instrumentation context, snapshot dispatcher, match-point config and endpoint manager, then has
 * them instrument and register. initialize must run before doStart, configure or
 * refreshEndpointDefinitions, because those calls use the two handlers. Once started, a config
 * change or an endpoint refresh re-runs instrumentation and registration; before start those calls
 * only update the base class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.TransactionMonitorException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionConfigFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CqlRemotingMatchPoints;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.EntryPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.matchrule.MonitorLogger;
import com.fenvetra.matchrule.SimpleMonitorLogger;

import java.util.List;

public class BinaryRemotingMonitorService extends AbstractMatchPointHandler {

    private static final String stringTable = decodeString("".toCharArray());

    private BinaryRemotingBciSetup sessionHandler;
    private CqlRemotingMatchPoints cqlHandler;

    /**
     * One factory instance is created with the service and returned by every getConfigFactory
     * call.
     */
    private TransactionConfigFactory config = new TransactionConfigFactory();

    public BinaryRemotingMonitorService(AgentContext information) {
        super(information);
    }

    @Override
    public void initialize(ConfigData initializer, IConfigManager configManager) {
        boolean restoreEc = AgentFlags.stateFlag;

        // Both handlers stay null until initialize runs, so every later call that uses them
        // depends on it.
        sessionHandler = new BinaryRemotingBciSetup(configManager);
        cqlHandler = new CqlRemotingMatchPoints(configManager);

        if (AgentFlags.toggleFlag) {
            AgentFlags.stateFlag = !restoreEc;
        }
    }

    @Override
    protected String getElementName() {
        return stringTable;
    }

    @Override
    protected MonitorLogger getTracker() {
        // A new logger is built on each call; no instance is cached.
        return new SimpleMonitorLogger();
    }

    @Override
    public ConfigSource getConfigFactory() {
        return config;
    }

    @Override
    protected void initializeState() {
        // Registers the single transaction type this service contributes, bound to the base
        // class's monitorService.
        stateHolder.add(new BinaryRemotingTransactionType(monitorService));
    }

    @Override
    public void doStart(InstrumentationContext instrumenter, SnapshotService2 dispatcher) {
        boolean ec = AgentFlags.stateFlag;

        // Both handlers get the same instrumenter, dispatcher, match-point config and endpoint
        // manager before either one instruments or registers anything.
        sessionHandler.initialize(instrumenter, dispatcher, getMatchPointConfig(), getEndpointManager());
        cqlHandler.initialize(instrumenter, dispatcher, getMatchPointConfig(), getEndpointManager());
        sessionHandler.instrument();
        cqlHandler.registerMatchPoints();

        if (ec) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void configure(EntryPointConfig config) throws TransactionMonitorException {
        // The base class takes the new config first, so the re-instrumentation below runs after
        // that update.
        super.configure(config);

        // Before start nothing is re-instrumented; doStart does the first instrumentation later.
        if (isStarted()) {
            sessionHandler.instrument();
            cqlHandler.registerMatchPoints();
        }
    }

    @Override
    public void refreshEndpointDefinitions(List<ServiceEndpointDefinition> serviceEndpointDefinitions) {
        super.refreshEndpointDefinitions(serviceEndpointDefinitions);

        // Same guard as configure: a refresh before start only updates the base class's endpoint
        // definitions.
        if(isStarted()) {
            sessionHandler.instrument();
            cqlHandler.registerMatchPoints();
        }
    }

    /**
     * XORs each char of the array in place with one of five keys chosen by index mod 5 and returns
     * the interned result.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 0x6a : i % 5 == 1 ? 0x65 : i % 5 == 2 ? 0xe : i % 5 == 3 ? 0x62 : 0x12));
        }
        return new String(chars).intern();
    }
}
