/*
 * Web-service entry-point handler that keeps one AgentContext2 in step with configuration. Each
 * config, endpoint-definition or match-config update first goes through the base handler and, once
 * the handler is started, is pushed into the context, which is then started again. doStart seeds
 * the context with the instrumentation context, snapshot service, current match-point config and
 * endpoint manager, so updates that arrive before start are picked up there. initializeState
 * registers a transaction definition that takes the property listener, which only initialize
 * creates; if initializeState runs first, the definition receives null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionConfigFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.EntryPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.TransactionMonitorException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsNamingRules;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.matchrule.MonitorLogger;
import com.fenvetra.matchrule.SimpleMonitorLogger;

import java.util.List;

public class WebServiceEntryPoint extends AbstractMatchPointHandler {
    /**
     * Returned by getConfigFactory; one instance per handler, created with the handler.
     */
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource configSource = new TransactionConfigFactory();

    private static final String elementName;
    static {
        elementName = decodeString("".toCharArray());
    }

    public WebServiceEntryPoint(AgentContext txMonitorService) {
        super(txMonitorService);
        // Each handler owns its own AgentContext2, and every update method below writes into this
        // one instance.
        this.context = new AgentContext2();
    }

    @Override
    protected String getElementName() {
        return elementName;
    }

    @Override
    protected MonitorLogger getTracker() {
        // A new logger is returned on every call, so no tracking state is shared between callers.
        return new SimpleMonitorLogger();
    }

    @Override
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource getConfigFactory() {
        return configSource;
    }

    @Override
    protected void initializeState() {
        this.stateHolder.register(new WebServiceTransactionDefinition(this.monitorService, this.propertyListener));
    }

    @Override
    public void configure(EntryPointConfig config) throws TransactionMonitorException {
        // Runs before the context update so that getMatchPointConfig is read only after the base
        // handler has processed the new config.
        super.configure(config);
        // Before start the context is left alone; doStart later reads the current match-point
        // config and endpoint manager, so an early update still reaches it.
        if (isStarted()) {
            this.context.setMatchPointConfig(getMatchPointConfig());
            this.context.start();
        }
    }

    @Override
    public void refreshEndpointDefinitions(List<ServiceEndpointDefinition> endpointDefinitions) {
        super.refreshEndpointDefinitions(endpointDefinitions);
        if (isStarted()) {
            // The context takes rules from the endpoint manager rather than the raw list, so it
            // sees the definitions as the base handler stored them.
            this.context.setEndpointRules(getEndpointManager());
            this.context.start();
        }
    }

    @Override
    public void setMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
        super.setMatchConfigs(matchConfigs);
        if (isStarted()) {
            this.context.setEndpointRules(getEndpointManager());
            this.context.start();
        }
    }

    @Override
    public void initialize(ConfigData configData, IConfigManager configManager) {
        // Created only for what its constructor does; no reference is kept.
        new JaxRsNamingRules(configData, configManager);
        // Must run before initializeState, which hands this listener to the transaction
        // definition.
        this.propertyListener = new ServicePropertyListener(configData, configManager);
    }

    @Override
    public void applyMatchPointConfig(TransactionMatchPointConfig transactionMatchPointConfig) {
        // Unlike configure, the passed config goes straight to the context instead of being
        // re-read through getMatchPointConfig.
        if (isStarted()) {
            this.context.setMatchPointConfig(transactionMatchPointConfig);
            this.context.start();
        }
    }

    @Override
    public void onConfigChanged() {
        if (isStarted()) {
            // Clears the context's match-point config but, unlike the other updates, does not
            // start the context again.
            this.context.setMatchPointConfig((TransactionMatchPointConfig) null);
        }
    }

    @Override
    protected void doStart(InstrumentationContext instrumentationContext, SnapshotService2 snapshotService) {
        // Full setup of the context; later updates replace only one part of it and call start
        // again.
        this.context.initialize(instrumentationContext, snapshotService, getMatchPointConfig(), getEndpointManager());
        this.context.start();
    }

    @Override
    public void stop() {
        // Stopping is not supported: every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * XORs each char in place with a five-position cycling key, overwriting the input array, and
     * interns the result.
     */
    private static String decodeString(char[] encodedChars) {
        int len = encodedChars.length;
        for (int i = 0; i < len; i++) {
            encodedChars[i] = (char) (encodedChars[i] ^ mask(i));
        }

        return new String(encodedChars).intern();
    }

    /**
     * Position i uses key i % 5: 0 gives 17, 1 gives 73, 2 gives 115, 3 gives 88, and 4 falls
     * through to 65; for example position 7 uses 115.
     */
    private static int mask(int i) {
        switch (i % 5) {
            case 0:
                return 17;
            case 1:
                return 73;
            case 2:
                return 115;
            case 3:
                return 88;
        }

        return 65;
    }

    /**
     * Set in the constructor and not reassigned, so it is never null; start is called on it once
     * per update after the handler starts.
     */
    private AgentContext2 context;
    /**
     * Null until initialize runs.
     */
    private ServicePropertyListener propertyListener;
}
