/*
 * Handles JMS entry points by forwarding lifecycle and configuration events to a
 * JmsInterceptorRegistrar and to the static RabbitMqMonitorBootstrap. doStart stores the
 * instrumentation context, starts the registrar and pushes match-point and endpoint configuration
 * to the RabbitMQ side before registering its interceptors. The configure and endpoint refresh
 * methods push updated configuration and register interceptors again with the stored context.
 * Before doStart, that context is null and the refresh methods pass null. Registrar updates are
 * applied only after the handler has started.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionConfigFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.TransactionMonitorException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.EntryPointConfig;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.matchrule.MonitorLogger;
import com.fenvetra.matchrule.MonitorLoggerImpl;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class JmsTransactionMonitor extends AbstractMatchPointHandler {
    private static final Logger LOG = Logger.getLogger(decode(toChars("")));

    private JmsInterceptorRegistrar monitorHelper;
    private InstrumentationContext currentDefinition;
    private TransactionConfigFactory configHolder = new TransactionConfigFactory();

    public JmsTransactionMonitor(AgentContext service) {
        super(service);
        // The registrar keeps a reference to this handler, so it is created once per handler.
        this.monitorHelper = new JmsInterceptorRegistrar(this);
    }

    @Override
    public void initialize(ConfigData configData, IConfigManager configManager) {
        monitorHelper.initialize(configData, configManager);
    }

    @Override
    protected MonitorLogger getTracker() {
        // A new logger is returned on every call rather than a shared one.
        return new MonitorLoggerImpl();
    }

    @Override
    public ConfigSource getConfigFactory() {
        return configHolder;
    }

    @Override
    protected void initializeState() {
        // Registers the JMS entry-point matcher first, then sets up the RabbitMQ holders against
        // the same service.
        stateHolder.register(new JmsEntryPointMatcher(monitorService));
        RabbitMqMonitorBootstrap.initRabbitMqHolders(this, monitorService);
    }

    @Override
    protected String getElementName() {
        return NAME;
    }

    private static final String NAME = decode(toChars(""));

    @Override
    public void configure(EntryPointConfig config) throws TransactionMonitorException {
        super.configure(config);
        // Configuration is forwarded to the RabbitMQ side only after start, when a stored context
        // exists.
        if (isStarted()) {
            RabbitMqMonitorBootstrap.setMatchPointConfig(getMatchPointConfig());
            RabbitMqMonitorBootstrap.registerInterceptors(currentDefinition);
        }
    }

    @Override
    public void refreshEndpointDefinitions(List<ServiceEndpointDefinition> serviceEndpoints) {
        // The base class updates the endpoint manager first, so the RabbitMQ side receives the
        // refreshed manager.
        super.refreshEndpointDefinitions(serviceEndpoints);
        RabbitMqMonitorBootstrap.setEndpointConfig(getEndpointManager());
        RabbitMqMonitorBootstrap.registerInterceptors(currentDefinition);
    }

    @Override
    public void setMatchConfigs(List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs) {
        super.setMatchConfigs(serviceEndpointMatchConfigs);
        RabbitMqMonitorBootstrap.setEndpointConfig(getEndpointManager());
        RabbitMqMonitorBootstrap.registerInterceptors(currentDefinition);
    }

    @Override
    protected void doStart(InstrumentationContext definition, SnapshotService2 snapService) {
        // Stored before anything else so that later configuration events can register interceptors
        // again with the same context.
        currentDefinition = definition;

        monitorHelper.start(definition, snapService);

        RabbitMqMonitorBootstrap.setMatchPointConfig(getMatchPointConfig());
        RabbitMqMonitorBootstrap.setEndpointConfig(getEndpointManager());
        // Configuration is pushed before registration so that the interceptors see the current
        // match points and endpoints.
        RabbitMqMonitorBootstrap.registerInterceptors(definition);
    }

    @Override
    public void stop() {
        // Stopping is not supported; every call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void applyMatchPointConfig(TransactionMatchPointConfig config) {
        if (isStarted()) {
            // The new config is applied and then refreshed; before start the call is ignored.
            monitorHelper.updateConfig(config);
            monitorHelper.refresh();
        }
    }

    @Override
    public void onConfigChanged() {
        if (isStarted()) {
            // Clears the registrar's match-point config without a refresh, unlike
            // applyMatchPointConfig.
            monitorHelper.updateConfig(null);
        }
    }

    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            // Only a one-character input is XORed with 0x1e before the position keys are applied.
            chars[0] ^= 0x1e;
        }
        return chars;
    }

    // Reverses the XOR masking applied to string constants.
    private static String decode(char[] chars) {
        // The key cycles by index modulo 5.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
