/*
 * Sets up web-service transaction monitoring in two phases. initialize stores the match-point
 * config and the endpoint rules, then builds fourteen setup helpers that all share the same
 * instrumentation context, and most of them the snapshot service too. start later runs each
 * helper's install, register or instrument step in a fixed order. It does so only when the
 * match-point config is enabled, when at least one endpoint rule is enabled, or when the inherited
 * always-enabled check passes. initialize must run before start, because start dereferences the
 * config and every helper without null checks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsInterceptorRegistrar;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AgentContext2 extends AbstractTransactionMonitor {

    /**
     * This only builds helpers, and nothing is instrumented until start runs. Calling it again
     * replaces every helper and both rule fields.
     */
    public void initialize(
            InstrumentationContext instrumentationContext,
            SnapshotService2 snapshotService,
            TransactionMatchPointConfig taConfig,
            ServiceEndpointRules endpointRules) {
        boolean shortCircuit = AgentFlags.shortCircuit;
        this.matchPointConfig = taConfig;
        this.endpointRules = endpointRules;

        coreSetup = new ServletInterceptorRegistrar(
                instrumentationContext, snapshotService);

        webServicesSetup = new WebServicesInstrumentationSetup(
                instrumentationContext, snapshotService);

        transactionConfigurer = new WebServiceTransactionConfigurer(
                instrumentationContext, snapshotService);

        // The context is cast to BciEngine for this helper and the next, so a context that is not
        // a BciEngine fails here with ClassCastException.
        engineSetup = new WebServicesBootstrap((BciEngine) instrumentationContext,
                snapshotService);

        eventSetup = new WebServicesRegistrar((BciEngine) instrumentationContext,
                snapshotService);

        registryAdapter = new TransactionMonitorRegistrar(
                instrumentationContext, snapshotService);

        servletRules = new ServletRulesConfigurator(
                instrumentationContext, snapshotService);

        instrumentationSetup = new WebServiceInstrumentationSetup(
                instrumentationContext, snapshotService);

        transactionConfigurer2 = new WebServiceTransactionConfigurer2(
                instrumentationContext, snapshotService);

        interceptorSetup = new InterceptorSetup(
                instrumentationContext, snapshotService);

        endpointSetup = new WebMethodsInterceptorRegistrar(instrumentationContext);

        // Unlike the other helpers, this one receives this class's logger instead of the snapshot
        // service.
        extraSetup = new WebServicesRulesConfigurator(
                logger, instrumentationContext);

        jaxRsRegistrar = new JaxRsInterceptorRegistrar(instrumentationContext);
        matchInstaller = new WebServiceMatchInstaller(instrumentationContext);
        if (shortCircuit) {
            AgentFlags.toggled = !AgentFlags.toggled;
        }

    }

    /**
     * The body is empty, so a configuration change neither rebuilds the helpers nor re-runs start.
     */
    public void onConfigChanged(ConfigData config, IConfigManager configManager) {

    }

    public void start() {
        // Any one of the three checks is enough. matchPointConfig is read without a null check, so
        // it must be set, while a null endpointRules is handled by hasEnabledEndpointRules. For
        // example, a disabled config, no rules and a false always-enabled check skip straight to
        // the debug log.
        if (matchPointConfig.isEnabled() || hasEnabledEndpointRules() || isAlwaysEnabled()) {

            // Each call to start runs this whole sequence again in the order written here.
            coreSetup.register();

            webServicesSetup.instrument();

            extraSetup.instrument();

            transactionConfigurer.installRules();

            engineSetup.install();

            eventSetup.install();

            registryAdapter.execute();

            servletRules.instrument();

            instrumentationSetup.install();

            transactionConfigurer2.install();


            interceptorSetup.install();
            endpointSetup.register();
            jaxRsRegistrar.registerInterceptors();

            matchInstaller.install();
            // After a full install the method normally returns here, so the debug message is
            // logged on the disabled path and, only when AgentFlags.shortCircuit is set, after
            // installing as well.
            if (!AgentFlags.shortCircuit) {
                return;
            }
        }
        logger.debug(debugMessage);

    }

    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public void setEndpointRules(ServiceEndpointRules rules) {
        this.endpointRules = rules;
    }

    /**
     * Returns false when no rule set has been supplied, so a missing rule set never switches
     * monitoring on by itself.
     */
    private boolean hasEnabledEndpointRules() {
        return null != endpointRules && endpointRules.hasEnabledRules();
    }

    /**
     * Volatile, so a value replaced through a setter on one thread is seen by the thread that
     * later runs start.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;

    private volatile ServiceEndpointRules endpointRules;

    private ServletInterceptorRegistrar coreSetup;

    private WebServicesInstrumentationSetup webServicesSetup;

    private WebServiceTransactionConfigurer transactionConfigurer;

    private WebServicesBootstrap engineSetup;

    private WebServicesRegistrar eventSetup;

    private TransactionMonitorRegistrar registryAdapter;

    private ServletRulesConfigurator servletRules;

    private WebServiceInstrumentationSetup instrumentationSetup;

    private WebServiceTransactionConfigurer2 transactionConfigurer2;

    private InterceptorSetup interceptorSetup;

    private WebMethodsInterceptorRegistrar endpointSetup;

    private WebServicesRulesConfigurator extraSetup;

    private JaxRsInterceptorRegistrar jaxRsRegistrar;

    private WebServiceMatchInstaller matchInstaller;

    /**
     * Both static strings are computed once at class load, in declaration order, through decode.
     */
    private static final String debugMessage = decode(toChars(""));

    private static final Logger logger = Logger.getLogger(decode(toChars("")));

    // Stored strings are masked; these two steps undo the masking.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // A one-character input gets an extra XOR here before decode applies its positional keys.
        if (chars.length == 1) {
            chars[0] ^= 0x66;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by the position modulo 5. For
     * example, position 7 uses the case-2 key because 7 % 5 is 2. The result is interned, so equal
     * strings share one instance.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
