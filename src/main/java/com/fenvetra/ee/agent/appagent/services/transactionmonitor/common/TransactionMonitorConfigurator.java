/*
 * Turns activity producer and consumer descriptions into bytecode-instrumentation bindings, and
 * rebuilds them when their inputs change. Two InstrumentationSession objects are kept: syncSession
 * receives rules read from a config file on disk, and asyncSession receives rules read from
 * classpath resources, one per name in asyncFrameworks. Every load runs between session.begin()
 * and session.end(). Each ConfigSet's configurations are routed to registerProducerRules or
 * registerConsumerRules, which choose an interceptor class from the configuration's flags. The
 * expected call order is constructor, then initConfig to seed asyncFrameworks, then initialize to
 * create the sessions and load both sources. Later, file-change callbacks reload the sync side,
 * and property changes reload the async side.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.Subscribe;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatcherFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomAsyncExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotHolder;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class TransactionMonitorConfigurator implements ConfigChangeListener, ServicePropertyListener {
    /**
     * Table of 30 texts filled in the static initializer; most entries are log messages, entry 23
     * is a path segment, and entries 2 and 3 drive the method-name substitution in
     * createInstrumentation.
     */
    private static final String[] strings;
    /**
     * Holds bindings built from the on-disk config file; null until initialize() runs, so every
     * method that touches it needs initialize() first.
     */
    private InstrumentationSession syncSession;
    /**
     * Holds bindings built from per-framework classpath resources; it is also null until
     * initialize().
     */
    private InstrumentationSession asyncSession;
    /**
     * Shared by both sessions as they are built, and handed out through getEngine.
     */
    private final InstrumentationContext context;
    /**
     * The install directory, then strings[23], then configDirName; this file is tried before
     * defaultConfigPath.
     */
    private final String userConfigPath;
    /**
     * The same relative path under the base install directory; it is read only when the user file
     * is missing or yields an empty ConfigSet.
     */
    private final String defaultConfigPath;
    /**
     * The current framework list; null or empty means no async resources are loaded, and each
     * incoming value is compared against it to detect a change.
     */
    private String asyncFrameworks;
    /**
     * The property key read in initConfig and matched in servicePropertyChanged.
     */
    private static final String configPropertyKey;
    private static final String resourcePrefix;
    private static final String resourceSuffix;
    private static final String configDirName;
    private static final Logger logger;

    /**
     * Called only from initialize(), after both sessions exist, so the loads inside it never see a
     * null session.
     */
    private void start() {
        logger.trace(strings[11]);
        this.reloadConfigs(true);
    }

    /**
     * Loads when force is true or the kernel is not yet ready; both callers in this class pass
     * true, so readiness only shows up in the trace message.
     */
    private void reloadConfigs(boolean force) {
        boolean ready = AgentKernel.getInstance().isReady();
        if (logger.isTraceEnabled()) {
            logger.trace(strings[7] + force + strings[5] + ready);
        }
        if (force || !ready) {
            logger.trace(strings[6]);
            // The sync file is loaded first and the async resources second, each in its own
            // begin/end cycle, so a failure in one does not stop the other.
            this.loadUserConfig(this.syncSession);
            this.loadResourcesFor(this.asyncSession, this.asyncFrameworks);
        }
    }

    /**
     * Package-visible entry point for the file load; onConfigTimerTick also uses it to re-read the
     * file after a change.
     */
    void loadUserConfig(InstrumentationSession session) {
        logger.trace(strings[1]);
        this.loadConfigFile(session);
    }

    /**
     * Reads one classpath resource per framework name, through this class's loader, and registers
     * each resulting ConfigSet into one begin/end cycle, so all frameworks are committed together.
     * With a null or empty list the session is still begun and ended with nothing added. For
     * example, if names splits into [x, y], the resources resourcePrefix+x+resourceSuffix and
     * resourcePrefix+y+resourceSuffix are looked up in that order. A BciEngineException from
     * begin, registration or end is logged, not rethrown.
     */
    public void loadResourcesFor(InstrumentationSession session, String names) {
        int flag = AgentFlags.flowFlag ? 1 : 0;
        try {
            session.begin();
            logger.debug(strings[19] + names);
            if (!StringUtils.isEmpty(names)) {
                String[] frameworkNames = StringUtils.split(names);
                int count = frameworkNames.length;
                int index = 0;
                while (index < count) {
                    String frameworkName = frameworkNames[index];
                    // A missing resource gives null here; that name is then skipped, with an error
                    // logged, instead of stopping the loop.
                    InputStream in = this.getClass().getClassLoader().getResourceAsStream(TransactionMonitorConfigurator.resourcePrefix + frameworkName + TransactionMonitorConfigurator.resourceSuffix);
                    if (in != null) {
                        ConfigSet configSet = ConfigFileReader.read(in, frameworkName);
                        this.registerConfigurations(configSet, session);
                        logger.debug(strings[18] + frameworkName);
                    }
                    // With flowFlag clear, the error is logged only for a missing resource.
                    if (in == null || flag != 0) {
                        logger.error(strings[17] + frameworkName + strings[20]);
                    }
                    ++index;
                    // When flowFlag is set, only the first name is processed.
                    if (flag != 0) break;
                }
            }
            session.end();
        }
        catch (BciEngineException ex) {
            ex.log(logger, this.getClass().getSimpleName() + strings[16]);
        }
    }

    /**
     * Chooses one ConfigSet by precedence: a user file that exists and yields a non-empty set,
     * otherwise a default file that exists and is non-empty, otherwise nothing is registered. For
     * example, if the user file exists but reads as empty, the default file is used. end() sits in
     * finally, so the session is closed even if reading or registering throws.
     */
    private void loadConfigFile(InstrumentationSession session) {
        try {
            session.begin();
            try {
                ConfigSet configSet = null;
                File file = new File(this.userConfigPath);
                if (file.exists()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(strings[28]);
                    }
                    ConfigSet userConfigSet = ConfigFileReader.read(this.userConfigPath);
                    if (!userConfigSet.isEmpty()) {
                        configSet = userConfigSet;
                    }
                }
                // file is reassigned here only when the user file gave no usable set.
                if (configSet == null && (file = new File(this.defaultConfigPath)).exists()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(strings[27]);
                    }
                    configSet = ConfigFileReader.read(this.defaultConfigPath);
                    // An empty default set is treated like a missing file, so no registration
                    // runs.
                    if (configSet.isEmpty()) {
                        configSet = null;
                    }
                }
                if (configSet != null) {
                    this.registerConfigurations(configSet, session);
                }
            }
            finally {
                session.end();
            }
        }
        catch (BciEngineException ex) {
            ex.log(logger, this.getClass().getSimpleName() + strings[26]);
        }
    }

    /**
     * Ignores a null set or a null configuration array. Otherwise it sends each configuration to
     * producer handling when isActivityProducer() is true, and to consumer handling when it is
     * false. The set's naming rules and TransactionConfig are shared by every configuration in it.
     */
    private void registerConfigurations(ConfigSet configSet, InstrumentationSession session) {
        int flag = AgentFlags.flowFlag ? 1 : 0;
        if (null != configSet) {
            ActivityProducerConsumerConfiguration[] configurations = configSet.getConfigurations();
            if (null != configurations) {
                int index = 0;
                while (index < configurations.length) {
                    if (configurations[index].isActivityProducer()) {
                        this.registerProducerRules(configurations[index], configSet.getRules(), configSet.getTransactionConfig(), session);
                        // When flowFlag is set, a producer is also run through consumer handling.
                        if (flag != 0) {
                            this.registerConsumerRules(configurations[index], configSet.getRules(), configSet.getTransactionConfig(), session);
                        }
                    } else {
                        this.registerConsumerRules(configurations[index], configSet.getRules(), configSet.getTransactionConfig(), session);
                    }
                    ++index;
                    if (flag != 0) break;
                }
            }
        }
    }

    /**
     * Picks one binding kind by priority, with flowFlag clear: in-process correlation, then split
     * exit, then a custom exit point, and finally a counted exit binding as the fallback. The
     * first case that applies returns. Every case builds its class matcher from the
     * configuration's instrumentation config, filtered by transactionConfig's class filter.
     */
    private void registerProducerRules(ActivityProducerConsumerConfiguration configuration, CustomActivityNamingRule[] rules, TransactionConfig transactionConfig, InstrumentationSession session) {
        int flag = AgentFlags.flowFlag ? 1 : 0;
        if (configuration.isInProcess()) {
            ClassMatcher2 matcher = this.createInstrumentation(configuration.getInstrumentationConfig(), transactionConfig);
            TransactionDefinition definition = ActivityMatchConfigFactory.createWithRules(configuration, rules);
            InterceptorBinding binding = new InterceptorBinding(matcher, ActivityProducerInProcessCorrelationInterceptor.class);
            binding.setDefinition(definition);
            session.addBinding(binding);
            logger.info(strings[10] + binding);
            if (flag == 0) return;
        }
        if (configuration.isSplitExit()) {
            ClassMatcher2 matcher = this.createInstrumentation(configuration.getInstrumentationConfig(), transactionConfig);
            TransactionDefinition definition = ActivityMatchConfigFactory.createFromConfiguration(configuration);
            InterceptorBinding binding = new InterceptorBinding(matcher, ActivityProducerMultiExitInterceptor.class);
            binding.setDefinition(definition);
            session.addBinding(binding);
            logger.info(strings[10] + binding);
            if (flag == 0) return;
        }
        // A custom exit point adds two things. The first is a method rule whose interceptor is
        // CustomAsyncExitInterceptor for async configurations and ExitPointInterceptor otherwise,
        // carrying the exit id and type in a TransactionSnapshotHolder. The second is a binding to
        // ActivityProducerExitPointInterceptor.
        if (configuration.getExitPointDefinition() != null) {
            CustomExitPointDefinition exitPointDefinition = configuration.getExitPointDefinition();
            // The definition is registered globally before the rule that refers to it is added.
            CustomExitPointRegistry.register(exitPointDefinition);
            TransactionSnapshotHolder exitPoint = new TransactionSnapshotHolder(exitPointDefinition.getId(), exitPointDefinition.getType());
            String interceptorClassName = configuration.isAsync() ? CustomAsyncExitInterceptor.class.getName() : ExitPointInterceptor.class.getName();
            MethodMatchRule rule = MethodMatchRule.create(configuration.getInstrumentationConfig(), interceptorClassName);
            rule.setConfigHolder(exitPoint);
            session.addRule(rule);
            logger.info(strings[8] + rule);
            TransactionDefinition definition = ActivityMatchConfigFactory.createWithoutGathererConfig(configuration, rules);
            // By default the second binding targets the same method and uses the validator config;
            // when the correlation configuration has its own instrumentation config, both the
            // target and the gatherer config come from it instead.
            POJOMethodDefinition instrumentationConfig = configuration.getInstrumentationConfig();
            definition.setDataGathererConfig(configuration.getInstrumentationPointValidatorConfig());
            // getCorrelationConfiguration() is dereferenced without a check, so any configuration
            // reaching this branch must carry one.
            if (null != configuration.getCorrelationConfiguration().getInstrumentationConfig()) {
                instrumentationConfig = configuration.getCorrelationConfiguration().getInstrumentationConfig();
                definition.setDataGathererConfig(configuration.getCorrelationConfiguration().getInstrumentationPointValidatorConfig());
            }
            // Return values are collected only when the chosen gatherer type equals
            // ActivityMatchConfigFactory.gathererTypeValue.
            definition.setCollectReturn(ActivityMatchConfigFactory.gathererTypeValue.equals(definition.getDataGathererConfig().getGathererType()));
            ClassMatcher2 matcher = this.createInstrumentation(instrumentationConfig, transactionConfig);
            InterceptorBinding binding = new InterceptorBinding(matcher, ActivityProducerExitPointInterceptor.class);
            binding.setDefinition(definition);
            session.addBinding(binding);
            logger.info(strings[9] + binding);
            if (flag == 0) return;
        }
        // Reached when no earlier case returned: a counted definition on the configuration's own
        // method.
        TransactionDefinition definition = ActivityMatchConfigFactory.createCounted(configuration, rules);
        ClassMatcher2 matcher = this.createInstrumentation(configuration.getInstrumentationConfig(), transactionConfig);
        InterceptorBinding binding = new InterceptorBinding(matcher, ActivityProducerExitPointInterceptor.class);
        binding.setDefinition(definition);
        session.addBinding(binding);
        logger.info(strings[10] + binding);
    }

    /**
     * Picks the consumer binding by priority, with flowFlag clear: loop processing, in-process,
     * demarcator, POJO entry, start of a multithreaded transaction, end of one, and finally
     * correlated identification as the fallback. The demarcator and POJO-entry cases each add two
     * bindings: one on the configuration's method, and one on the correlation configuration's
     * method.
     */
    private void registerConsumerRules(ActivityProducerConsumerConfiguration configuration, CustomActivityNamingRule[] rules, TransactionConfig transactionConfig, InstrumentationSession session) {
        int flag = AgentFlags.flowFlag ? 1 : 0;
        // Activities processed in a loop take precedence over every other consumer kind, using
        // MethodCacheInterceptor.
        if (configuration.isActivityProcessedInLoop()) {
            TransactionDefinition definition = ActivityMatchConfigFactory.createIdentified(configuration, rules);
            ClassMatcher2 matcher = this.createInstrumentation(configuration.getInstrumentationConfig(), transactionConfig);
            InterceptorBinding binding = new InterceptorBinding(matcher, MethodCacheInterceptor.class);
            binding.setDefinition(definition);
            session.addBinding(binding);
            logger.info(strings[10] + binding);
            if (flag == 0) return;
        }
        if (configuration.isInProcess()) {
            TransactionDefinition definition = ActivityMatchConfigFactory.createIdentifiedEnd(configuration, rules);
            ClassMatcher2 matcher = this.createInstrumentation(configuration.getInstrumentationConfig(), transactionConfig);
            InterceptorBinding binding = new InterceptorBinding(matcher, ActivityProducerConsumerInterceptor.class);
            binding.setDefinition(definition);
            session.addBinding(binding);
            logger.info(strings[10] + binding);
            if (flag == 0) return;
        }
        if (configuration.isActivityDemarcator()) {
            TransactionDefinition definition = ActivityMatchConfigFactory.createMinimal(configuration, rules);
            ClassMatcher2 matcher = this.createInstrumentation(configuration.getInstrumentationConfig(), transactionConfig);
            InterceptorBinding binding = new InterceptorBinding(matcher, PojoActivityInterceptor.class);
            binding.setDefinition(definition);
            session.addBinding(binding);
            logger.info(strings[10] + binding);
            // The second binding targets the correlation configuration's method with
            // TransactionInterceptor, so that configuration must have a correlation configuration.
            TransactionDefinition correlatedDefinition = ActivityMatchConfigFactory.createCorrelated(configuration, rules);
            ClassMatcher2 correlatedMatcher = this.createInstrumentation(configuration.getCorrelationConfiguration().getInstrumentationConfig(), transactionConfig);
            InterceptorBinding correlatedBinding = new InterceptorBinding(correlatedMatcher, TransactionInterceptor.class);
            correlatedBinding.setDefinition(correlatedDefinition);
            session.addBinding(correlatedBinding);
            logger.info(strings[10] + correlatedBinding);
            if (flag == 0) return;
        }
        if (configuration.isPojoEntry()) {
            // The entry binding gets a fresh TransactionDefinition, and the correlated definition
            // is derived from that same object through createCopy.
            TransactionDefinition definition = new TransactionDefinition();
            ClassMatcher2 matcher = this.createInstrumentation(configuration.getInstrumentationConfig(), transactionConfig);
            InterceptorBinding binding = new InterceptorBinding(matcher, PojoEntryActivityInterceptor.class);
            binding.setDefinition(definition);
            session.addBinding(binding);
            logger.info(strings[10] + binding);
            TransactionDefinition correlatedDefinition = ActivityMatchConfigFactory.createCopy(definition, configuration, rules);
            ClassMatcher2 correlatedMatcher = this.createInstrumentation(configuration.getCorrelationConfiguration().getInstrumentationConfig(), transactionConfig);
            InterceptorBinding correlatedBinding = new InterceptorBinding(correlatedMatcher, ActivityProducerCorrelationInterceptor.class);
            correlatedBinding.setDefinition(correlatedDefinition);
            session.addBinding(correlatedBinding);
            logger.info(strings[10] + correlatedBinding);
            if (flag == 0) return;
        }
        // Start and end of a multithreaded transaction share one factory method and differ only in
        // the interceptor: CorrelationInterceptor here, and TransactionContinuationInterceptor
        // below.
        if (configuration.isStartMultithreadedTransaction()) {
            TransactionDefinition definition = ActivityMatchConfigFactory.createOptionalCorrelation(configuration, rules);
            ClassMatcher2 matcher = this.createInstrumentation(configuration.getInstrumentationConfig(), transactionConfig);
            InterceptorBinding binding = new InterceptorBinding(matcher, CorrelationInterceptor.class);
            binding.setDefinition(definition);
            session.addBinding(binding);
            logger.info(strings[10] + binding);
            if (flag == 0) return;
        }
        if (configuration.isEndMultithreadedTransaction()) {
            TransactionDefinition definition = ActivityMatchConfigFactory.createOptionalCorrelation(configuration, rules);
            ClassMatcher2 matcher = this.createInstrumentation(configuration.getInstrumentationConfig(), transactionConfig);
            InterceptorBinding binding = new InterceptorBinding(matcher, TransactionContinuationInterceptor.class);
            binding.setDefinition(definition);
            session.addBinding(binding);
            logger.info(strings[10] + binding);
            if (flag == 0) return;
        }
        // Fallback for a consumer that matched none of the flags above.
        TransactionDefinition definition = ActivityMatchConfigFactory.createIdentifiedCorrelated(configuration, rules);
        ClassMatcher2 matcher = this.createInstrumentation(configuration.getInstrumentationConfig(), transactionConfig);
        InterceptorBinding binding = new InterceptorBinding(matcher, ActivityProducerCorrelationInterceptor.class);
        binding.setDefinition(definition);
        session.addBinding(binding);
        logger.info(strings[10] + binding);
    }

    /**
     * Builds a class and method matcher from a POJO method definition. A method name equal to
     * strings[3] is replaced by strings[2] before matching. Null parameter types are passed on as
     * null, not as an empty list. If MatcherFactory returns null, no filter or collection is set
     * and null is returned to the caller, which still wraps it in a binding.
     */
    private ClassMatcher2 createInstrumentation(POJOMethodDefinition definition, TransactionConfig config) {
        String methodName = definition.getMethodName();
        if (strings[3].equals(methodName)) {
            methodName = strings[2];
        }
        List paramTypes = null;
        if (definition.getMethodParameterTypes() != null) {
            paramTypes = Arrays.asList(definition.getMethodParameterTypes());
        }
        ClassMatcher2 matcher = MatcherFactory.create(definition.getMatchType(), definition.getClassName(), methodName, paramTypes, definition.isMatchNoArgsOnly(), null, logger);
        if (null != matcher) {
            // A null TransactionConfig leaves the matcher with a null class filter.
            matcher.setClassFilter(config == null ? null : config.getClassFilter());
            // Only MATCHES_CLASS matchers get a CacheCollection, which is tied back to this
            // configurator.
            if (definition.getMatchType() == POJOMatchType.MATCHES_CLASS) {
                matcher.setCollection(new CacheCollection(this));
            }
        }
        return matcher;
    }

    /**
     * Fixes both config paths once and registers this object for file-change callbacks on each of
     * them. Those callbacks use syncSession, which stays null until initialize(), so initialize()
     * has to run before the first callback arrives.
     */
    public TransactionMonitorConfigurator(InstrumentationContext context, AgentContext agent) {
        this.context = context;
        this.userConfigPath = agent.getEnvironment().getInstallDir() + File.separator + strings[23] + File.separator + configDirName;
        this.defaultConfigPath = AgentEntryPoint.getBaseInstallDirectory() + File.separator + strings[23] + File.separator + configDirName;
        this.asyncFrameworks = null;
        if (logger.isTraceEnabled()) {
            logger.trace(strings[25] + this.userConfigPath);
            logger.trace(strings[24] + this.defaultConfigPath);
        }
        agent.getEnvironment().getConfigManager().registerConfigFileChange(this.userConfigPath, this);
        agent.getEnvironment().getConfigManager().registerConfigFileChange(this.defaultConfigPath, this);
    }

    /**
     * Creates both sessions over the shared context, then forces a full load. The async load uses
     * whatever asyncFrameworks holds at this point, so initConfig should run first. A second call
     * replaces both sessions with new ones.
     */
    public void initialize() {
        logger.trace(strings[4]);
        this.syncSession = new InstrumentationSession(logger, this.context);
        this.asyncSession = new InstrumentationSession(logger, this.context);
        this.start();
    }

    /**
     * Subscribes to property changes and seeds asyncFrameworks from the initial properties without
     * loading anything; loading happens in initialize() or on a later change.
     */
    public void initConfig(ConfigData configData, IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
        this.asyncFrameworks = (String)configData.getProperties().get(configPropertyKey);
        logger.debug(strings[15] + this.asyncFrameworks);
    }

    /**
     * Sync first, then async; each is an empty begin/end cycle on its session.
     */
    public void refreshRegistries() {
        this.refreshSyncRegistry();
        this.refreshAsyncRegistry();
    }

    /**
     * Opens and closes the sync session with no rules added in between; a BciEngineException is
     * logged and not propagated.
     */
    private void refreshSyncRegistry() {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[13]);
        }
        try {
            this.syncSession.begin();
            this.syncSession.end();
        }
        catch (BciEngineException ex) {
            ex.log(logger, this.getClass().getSimpleName() + strings[14]);
        }
    }

    /**
     * Same empty cycle for the async session, used before resources are reloaded after a
     * framework-list change.
     */
    private void refreshAsyncRegistry() {
        try {
            this.asyncSession.begin();
            this.asyncSession.end();
        }
        catch (BciEngineException ex) {
            ex.log(logger, this.getClass().getSimpleName() + strings[0]);
        }
    }

    /**
     * On a config-file timer tick, first runs an empty cycle on the sync session, then a fresh
     * load of the file into it.
     */
    public void onConfigTimerTick(String fileName, long lastModified, long prevLastModified) {
        this.refreshSyncRegistry();
        this.loadUserConfig(this.syncSession);
    }

    /**
     * A reload notice only runs the empty sync cycle; the file is not re-read here.
     */
    public void onConfigReload(String fileName) {
        this.refreshSyncRegistry();
    }

    @Subscribe(name="enable-async-correlation-for", defaultValue="", description="Comma-separated list of async frameworks to enable")
    public void setAsyncFrameworks(String asyncFrameworks) {
        boolean configChanged = false;
        check: {
            if (StringUtils.isEmpty(asyncFrameworks)) {
                if (StringUtils.isEmpty(this.asyncFrameworks)) {
                    break check;
                }
                this.asyncFrameworks = null;
                configChanged = true;
                // With flowFlag clear, clearing ends the check here, so the comparison below,
                // which calls equals on the new value, runs only for a non-empty value.
                if (!AgentFlags.flowFlag) {
                    break check;
                }
            }
            if (StringUtils.isEmpty(this.asyncFrameworks) || !asyncFrameworks.equals(this.asyncFrameworks)) {
                this.asyncFrameworks = asyncFrameworks;
                configChanged = true;
            }
        }
        if (configChanged) {
            this.refreshAsyncRegistry();
            this.loadResourcesFor(this.asyncSession, this.asyncFrameworks);
            // A load made before the kernel is ready is followed by a scheduled reload task.
            if (!AgentKernel.getInstance().isReady()) {
                this.scheduleReload();
            }
        }
    }

    /**
     * Schedules a ReloadTask for this object on the agent scheduler with zero delay, counted in
     * seconds.
     */
    private void scheduleReload() {
        logger.info(strings[29]);
        AgentConfiguration.getScheduler().schedule(new ReloadTask(this), 0L, AgentTimeUnit.SECONDS);
    }

    /**
     * Applies the same change detection as setAsyncFrameworks, but only when key equals
     * configPropertyKey; any other key leaves configChanged false and does nothing. Unlike
     * setAsyncFrameworks, it never schedules a follow-up reload. key must be non-null, since
     * equals is called on it.
     */
    public void servicePropertyChanged(String serviceName, String key, String value) {
        boolean configChanged;
        logger.debug(strings[21] + key + strings[22] + value);
        configChanged = false;
        check: {
            if (key.equals(configPropertyKey)) {
                if (StringUtils.isEmpty(value)) {
                    if (StringUtils.isEmpty(this.asyncFrameworks)) {
                        break check;
                    }
                    this.asyncFrameworks = null;
                    configChanged = true;
                    if (!AgentFlags.flowFlag) {
                        break check;
                    }
                }
                if (StringUtils.isEmpty(this.asyncFrameworks) || !value.equals(this.asyncFrameworks)) {
                    this.asyncFrameworks = value;
                    configChanged = true;
                }
            }
        }
        if (!configChanged) return;
        this.refreshAsyncRegistry();
        this.loadResourcesFor(this.asyncSession, this.asyncFrameworks);
    }

    /**
     * Forces both loads regardless of kernel readiness.
     */
    public void onReloadRequested() {
        logger.trace(strings[12]);
        this.reloadConfigs(true);
    }

    /**
     * Static accessor for the private context, usable by classes in this package.
     */
    static InstrumentationContext getEngine(TransactionMonitorConfigurator configurator) {
        return configurator.context;
    }

    // Second step of decoding the obfuscated string constants: cyclic XOR with a five-value key.
    private static String decodeString(char[] chars) {
        // Works on the array passed in, changing it in place; the decoded result is interned, so
        // equal texts share one String instance.
        for (int index = 0; index < chars.length; ++index) {
            int key;
            switch (index % 5) {
                case 0: {
                    key = 91;
                    break;
                }
                case 1: {
                    key = 26;
                    break;
                }
                case 2: {
                    key = 22;
                    break;
                }
                case 3: {
                    key = 109;
                    break;
                }
                default: {
                    key = 72;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    // First step of decoding the obfuscated string constants.
    private static char[] decodeChars(String string) {
        // toCharArray gives a fresh array, so decodeString's in-place changes never touch the
        // input string.
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 0x48);
        }
        return chars;
    }

    static {
        char[] chars;
        configPropertyKey = TransactionMonitorConfigurator.decodeString(chars = TransactionMonitorConfigurator.decodeChars(""));
        configDirName = TransactionMonitorConfigurator.decodeString(chars = TransactionMonitorConfigurator.decodeChars(""));
        resourceSuffix = TransactionMonitorConfigurator.decodeString(chars = TransactionMonitorConfigurator.decodeChars(""));
        resourcePrefix = TransactionMonitorConfigurator.decodeString(chars = TransactionMonitorConfigurator.decodeChars(""));
        String[] table = new String[30];
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[0] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[1] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[2] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[3] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[4] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[5] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[6] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[7] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[8] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[9] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[10] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[11] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[12] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[13] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[14] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[15] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[16] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[17] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[18] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[19] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[20] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[21] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[22] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[23] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[24] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[25] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[26] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[27] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[28] = TransactionMonitorConfigurator.decodeString(chars);
        chars = TransactionMonitorConfigurator.decodeChars("");
        table[29] = TransactionMonitorConfigurator.decodeString(chars);
        // The table is published only after all 30 entries are filled.
        strings = table;
        chars = TransactionMonitorConfigurator.decodeChars("");
        logger = Logger.getLogger(TransactionMonitorConfigurator.decodeString(chars));
        // Each call binds a new instance of one interceptor class, one call per class.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ActivityProducerInProcessCorrelationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ActivityProducerExitPointInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ActivityProducerMultiExitInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ActivityProducerConsumerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ActivityProducerCorrelationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PojoActivityInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TransactionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CallStackInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MethodCacheInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PojoEntryActivityInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CorrelationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TransactionContinuationInterceptor());
    }
}
