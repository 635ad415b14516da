package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AgentConfigApplier;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TracingInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionAgent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DisabledTransactionAgentApi;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.CacheRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcConnectionTypeRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcContextFacade;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcExitTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io.ResourceIo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceMatchRegistrar;
import com.fenvetra.ee.agent.util.BranchFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.string.StringUtils;

import java.io.File;
import java.util.List;

class TransactionMonitorSetup2 {
    final TransactionMonitorService4 owner;

    private InstrumentationSession instrumenter;
    private InstrumentationSession instrumenterWithHooks;

    // Encoded string table
    private static final String[] STRINGS;

    static {
        String[] values = new String[11];
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        values[3] = decode("");
        values[4] = decode("");
        values[5] = decode("");
        values[6] = decode("");
        values[7] = decode("");
        values[8] = decode("");
        values[9] = decode("");
        values[10] = decode("");
        STRINGS = values;
    }

    TransactionMonitorSetup2(TransactionMonitorService4 owner) {
        this.owner = owner;
    }

    static void resolveInstallPath(TransactionMonitorService4 context) {
        context.defaultConfigPath = AgentKernel.getInstance().getRuntimeDirectory()
                + File.separator
                + STRINGS[8]
                + File.separator
                + context.configData.getProperties().get(STRINGS[9]);
        // Check to see whether anything is in the base directory and if not check the base install directory
        File f = new File(context.defaultConfigPath);
        if (!f.exists()) {
            context.defaultConfigPath = AgentEntryPoint.getBaseInstallDirectory()
                    + File.separator
                    + STRINGS[8]
                    + File.separator
                    + context.configData.getProperties().get(STRINGS[9]);
        }
    }

    static String getInstallPath(TransactionMonitorService4 context) {
        return AgentKernel.getInstance().getInstallDir()
                + File.separator
                + STRINGS[8]
                + File.separator
                + AgentKernel.getInstance().getNodeName()
                + File.separator
                + context.configData.getProperties().get(STRINGS[9]);
    }

    @Deprecated
    static void switchMonitorMode(TransactionMonitorService4 context, boolean mode) {
        if (mode == TransactionMonitorService4.monitoringEnabled) {
            // no need to switch;
            return;
        }

        try {
            int numberOfSegmentsPerTrans = TransactionMonitorService4.transactionAgentApi.getTransactionCount();
            int numberOfSegsForWaitingOfEndingTrans = TransactionMonitorService4.transactionAgentApi.getPendingCount();
            TransactionConfig definitions = TransactionMonitorService4.queuedMetricRecord.getDefinitions();

            TransactionMonitorService4.queuedMetricRecord.flush();
            TransactionMonitorService4.transactionAgentApi.shutdown();

            TransactionMonitor nodeInfo = TransactionMonitorService4.getMonitor();
            if (mode) {
                TransactionMonitorService4.transactionAgentApi = new TransactionAgent(context.serviceContext.getKernel()
                        .getConfigManager(), context.serviceContext
                        .getRuntime(), numberOfSegmentsPerTrans, numberOfSegsForWaitingOfEndingTrans,
                        nodeInfo);
                QueuedMetricRecord transactionService = new TransactionMonitorService5();
                transactionService.applyDefinitions(definitions, context.instrumentationContext);
                TransactionMonitorService4.queuedMetricRecord = transactionService;
                TransactionMonitorService4.monitoringEnabled = true;
                TransactionMonitorService4.logger.info(STRINGS[2]);
                if (BranchFlags.flowState == 0) {
                    return;
                }
            }
            TransactionMonitorService4.transactionAgentApi = new DisabledTransactionAgentApi(context.serviceContext
                    .getKernel().getConfigManager(), context.serviceContext.getRuntime(),
                    context.instrumentationContext, numberOfSegmentsPerTrans, numberOfSegsForWaitingOfEndingTrans,
                    nodeInfo);
            QueuedMetricRecord transactionService = new MetricRecordFallback();
            transactionService.applyDefinitions(definitions, context.instrumentationContext);
            TransactionMonitorService4.queuedMetricRecord = transactionService;
            TransactionMonitorService4.monitoringEnabled = false;
            TransactionMonitorService4.logger.info(STRINGS[1]);
        }
        catch (Throwable t) {
            if (TransactionMonitorService4.logger.isDebugEnabled()) {
                TransactionMonitorService4.logger.error(STRINGS[0], t);
            }
        }
    }

    void initInstrumenters(InstrumentationContext instrumentationContext) {
        this.instrumenter = new InstrumentationSession(TransactionMonitorService4.logger,
                instrumentationContext);
        this.instrumenterWithHooks = new InstrumentationSession(TransactionMonitorService4.logger,
                instrumentationContext, true);
    }

    static void registerInterceptors(EntryPointDelegate[] entryPointDelegates, BackendConfigurable[] backendConfigurables,
                                     ConcurrentKeyedMap<String, BackendConfigurable> backendConfigurableConcurrentKeyedMap,
                                     TransactionMonitor transactionMonitor) {
        AgentConfigApplier.getAgent().registerInterceptors(entryPointDelegates, backendConfigurables, backendConfigurableConcurrentKeyedMap,
                transactionMonitor);
    }

    void startResourceIo() {
        ResourceIo resourceIo = new ResourceIo(owner.instrumentationContext);
        resourceIo.start();
    }

    public void onDataReceived(ConfigChange changeObj) {
        this.processData(changeObj);
    }

    void start() {
        TransactionInstrumentationInstaller tii = new TransactionInstrumentationInstaller(owner.instrumentationContext);
        tii.install();

        // Apply the current config change
        this.processData(owner.configData.getChange());
        // Instrument classes
        bindConfiguredClasses();

        // Start the snapshot service
        if (owner.readStartFlag()) {
            try {
                TransactionMonitorService4.transactionMonitor.getSnapshotContext().start();
            }
            catch (StartException se) {
                TransactionMonitorService4.logger.error(se.getMessage(), se);
            }
        }
    }

    private void processData(ConfigChange changeObj) {
        try {
            this.instrumenterWithHooks.begin();
            this.instrumenterWithHooks.end();
            this.instrumenterWithHooks.begin();
            WebServiceMatchRegistrar.registerInterceptors(changeObj, this.instrumenterWithHooks);
            StoreRecord.storeConfig(changeObj, this.instrumenterWithHooks);
            instrumenterWithHooks.end();
        }
        catch (BciEngineException be) {
            be.report(null, this.getClass().getSimpleName()
                    + STRINGS[10]);
        }
    }

    void bindConfiguredClasses() {
        int flowState = BranchFlags.flowState;
        if (AgentKernel.getInstance().isReady()) {
            InterceptorClassRegistryBoot.bindClass(TracingInterceptor.class.getName(), TracingInterceptor.class);
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ExitCallRegistry());
        }
        try {
            this.instrumenter.begin();
            List<String> classes = StringUtils.parseList((String) owner.configData.getProperties().get(
                    STRINGS[5]));

            for (String entry : classes) {
                // Parse the entry
                int separatorIndex = entry.indexOf("");
                if (separatorIndex == -1) {
                    TransactionMonitorService4.logger.error(STRINGS[4]
                            + entry + STRINGS[7]);
                    if (flowState == 0) {
                        continue;
                    }
                }
                String machClass = entry.substring(0, separatorIndex);
                String machMethod = entry.substring(separatorIndex + 1);

                MethodMatcher2 methodMatcher = new MethodMatcher2(machClass, new StringMatch(StringMatchType.EQUALS,
                        machMethod));
                InterceptorBinding binding = new InterceptorBinding(methodMatcher,
                        TracingInterceptor.class);
                this.instrumenter.addBinding(binding);
                TransactionMonitorService4.logger.info(STRINGS[3] + machClass
                        + "" + machMethod + "");
                if (flowState != 0) {
                    break;
                }
            }
            this.instrumenter.end();
        }
        catch (BciEngineException be) {
            be.report(null, this.getClass().getSimpleName()
                    + STRINGS[6]);
        }
    }

    static void shutdownAll() {
        ReflectionUtil.clearCaches();
        StrutsActionInterceptor.clearCaches();
        StrutsActionNameResolver.clearCaches();
        CacheRegistry.getInstance().clear();
        JdbcConnectionTypeRegistry.getInstance().clear();
        
        JdbcContextFacade.reset();
        JdbcExitTracker.reset();
        TransactionMonitorService4.getMonitor().getNetworkReporter().flush();
    }

    private static String decode(String encoded) {
        char[] c = encoded.toCharArray();
        for (int i = 0, len = c.length; i < len; i++) {
            c[i] ^= i % 5 == 0 ? '\u007b' : (i % 5 == 1 ? '\u0033' : (i % 5 == 2 ? '\u0028'
                    : (i % 5 == 3 ? '\u0008' : '\u0073')));
        }
        return new String(c).intern();
    }

}
