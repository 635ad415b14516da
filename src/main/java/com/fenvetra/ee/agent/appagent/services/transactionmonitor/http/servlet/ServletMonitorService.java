/*
 * Sets up bytecode instrumentation for servlet-style HTTP entry points and keeps it in step with
 * agent configuration. initConfig must run first: it keeps the property map and registers this
 * object for changes to five property keys. bindAgent then stores the instrumentation context,
 * creates one InstrumentationRuleGroup per concern, binds interceptor classes by name and starts
 * the helper monitors. instrument() builds every group as reset, then addRule, then apply, and
 * gates the servlet-specific groups on match-point, endpoint or custom matching being enabled.
 * Later, servicePropertyChanged and onPropertyValuesChanged rebuild single groups, or add
 * per-class rules, without a full pass.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigPropertyChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationRuleGroup;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMethodRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterfaceMethodRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SubclassMethodRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MessageMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PojoInstrumentationState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServiceLifecycle;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcStatementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.WebMethodsMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CommonMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodSplitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.EsbTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestMonitorRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt.JoltMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaAsyncInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ConfigPropertyWatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.TransactionDefinitionRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServicesRulesConfigurator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as a config-property listener, a class-set listener and a service lifecycle participant.
 * Callers must run initConfig before instrument, because several register methods read the
 * properties map that initConfig assigns.
 */
public class ServletMonitorService extends BaseMonitorService implements MatchPointConfigListener, IConfigPropertyChangeListener, ServiceLifecycle {
    private static final Logger logger;
    /**
     * Property map taken from ConfigData in initConfig. servicePropertyChanged writes updated
     * values back into it, so later rule rebuilds read the newest value.
     */
    private Map<String, String> properties;
    /**
     * Each rule group below owns a separate set of interceptor bindings. Calling reset followed by
     * apply replaces the whole set, so rebuilding one group leaves the others untouched.
     */
    private InstrumentationRuleGroup pojoRules;
    private InstrumentationRuleGroup namingRules;
    private InstrumentationRuleGroup classListRules;
    private InstrumentationRuleGroup methodSplitRules;
    private InstrumentationRuleGroup serviceRules;
    private InstrumentationRuleGroup servletRules;
    private InstrumentationRuleGroup beanRules;
    private InstrumentationRuleGroup dispatchRules;
    private InstrumentationRuleGroup statementRules;
    private InstrumentationRuleGroup endpointRules;
    private InstrumentationRuleGroup errorRules;
    private InstrumentationRuleGroup startupRules;
    private EsbTracker esbTracker;
    /**
     * Shared singleton fetched in the constructor. It is registered with the config manager in
     * initConfig and handed to the transaction definition registrar in bindAgent.
     */
    private final ConfigPropertyWatcher scalaRegistry;
    private final TransactionMonitorConfig2 stateTracker = new TransactionMonitorConfig2();
    private JoltMonitor joltMonitor;
    private MessageMonitor messageMonitor;
    private MuleCorrelator muleCorrelator;
    private TransactionDefinitionRegistrar scalaMonitor;
    private CommonMonitor commonMonitor;
    private WebServicesRulesConfigurator webServiceMonitor;
    private WebMethodsMonitor webMethodsMonitor;
    /**
     * Method signatures applied to every class that receives the full servlet treatment. The same
     * list is used by the subclass rule, by the configured class list and by classes reported at
     * run time.
     */
    public static List<MethodSignature> defaultRules;
    private HttpRequestMonitorRegistrar requestMonitor;
    private InstrumentationContext agentContext;
    private SnapshotService2 snapshotManager;
    /**
     * Volatile because setMatchPointConfig can swap it while instrument or a property callback is
     * reading it. Readers fetch the field again on each access rather than holding a snapshot.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndpointRules serviceEndpointsState;
    /**
     * Index-addressed table of decoded text, used for config keys, class and method names and log
     * messages throughout the class. Code refers to entries only by position, so entries must not
     * be reordered.
     */
    private static final String[] strings = {decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

    static {
        // The logger name goes through the same two decode steps as the string table.
        logger = Logger.getLogger(decodeString(decodeChars("")));
        // Exactly six signatures are added, matching the initial capacity.
        defaultRules = new ArrayList<>(6);
        defaultRules.add(SERVICE_SIGNATURE);
        defaultRules.add(SECOND_DEFAULT_SIGNATURE);
        defaultRules.add(THIRD_DEFAULT_SIGNATURE);
        defaultRules.add(FOURTH_DEFAULT_SIGNATURE);
        defaultRules.add(FIFTH_DEFAULT_SIGNATURE);
        defaultRules.add(SIXTH_DEFAULT_SIGNATURE);
    }

    /**
     * Only the watcher singleton is set here. Every other collaborator is created in bindAgent.
     */
    public ServletMonitorService() {
        this.scalaRegistry = ConfigPropertyWatcher.getInstance();
    }

    /**
     * Registers this object for exactly the five keys that servicePropertyChanged handles, so a
     * change to any other key never reaches that method.
     */
    public void initConfig(ConfigData configData, IConfigManager configManager) {
        boolean flowFlag = AgentFlags.flowFlag;
        properties = configData.getProperties();

        configManager.registerConfigPropertyChangeListener(strings[26], new String[]{strings[22],
                strings[25], strings[23], strings[24], strings[27]}, this);

        // Both trackers subscribe to the same config manager, so they receive updates alongside
        // this service.
        this.stateTracker.registerListener(configManager);
        this.scalaRegistry.register(configManager);

        // The request monitor is created here and not in bindAgent. bindAgent later calls
        // instrument on it, so that call depends on initConfig having run first.
        this.requestMonitor = new HttpRequestMonitorRegistrar();
        this.requestMonitor.configureHeaderNames(configData, configManager);
        if (AgentFlags.flowToggle) {
            AgentFlags.flowFlag = !flowFlag;
        }
    }

    /**
     * Stores the collaborators and builds all runtime state that instrument depends on. Until this
     * runs, every rule group is null. applyMatchPoints and updateNaming check for null and do
     * nothing, while instrument would fail.
     */
    public void bindAgent(InstrumentationContext agentContext, SnapshotService2 snapshotManagementService,
                          TransactionMatchPointConfig matchPointConfig, ServiceEndpointRules serviceEndpointsState) {
        boolean flowFlag = AgentFlags.flowFlag;
        this.agentContext = agentContext;
        this.snapshotManager = snapshotManagementService;
        this.matchPointConfig = matchPointConfig;
        this.serviceEndpointsState = serviceEndpointsState;
        // Every group shares the logger and the agent context, and none holds any rules until its
        // register method runs.
        pojoRules = new InstrumentationRuleGroup(logger, agentContext);
        namingRules = new InstrumentationRuleGroup(logger, agentContext);
        classListRules = new InstrumentationRuleGroup(logger, agentContext);
        methodSplitRules = new InstrumentationRuleGroup(logger, agentContext);
        serviceRules = new InstrumentationRuleGroup(logger, agentContext);
        servletRules = new InstrumentationRuleGroup(logger, agentContext);
        beanRules = new InstrumentationRuleGroup(logger, agentContext);
        dispatchRules = new InstrumentationRuleGroup(logger, agentContext);
        statementRules = new InstrumentationRuleGroup(logger, agentContext);
        endpointRules = new InstrumentationRuleGroup(logger, agentContext);
        errorRules = new InstrumentationRuleGroup(logger, agentContext);
        startupRules = new InstrumentationRuleGroup(logger, agentContext);
        esbTracker = new EsbTracker(agentContext);
        // The context must also be an InstrumentationEngine, otherwise this cast throws
        // ClassCastException and the remaining setup is skipped.
        scalaMonitor = new TransactionDefinitionRegistrar(logger, (com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationEngine) agentContext, scalaRegistry);
        messageMonitor = new MessageMonitor(logger, agentContext);
        muleCorrelator = new MuleCorrelator(agentContext);
        commonMonitor = new CommonMonitor(agentContext);
        webServiceMonitor = new WebServicesRulesConfigurator(logger, agentContext);
        webMethodsMonitor = new WebMethodsMonitor(logger, agentContext);
        joltMonitor = new JoltMonitor(logger, agentContext);

        // Adds the servlet base class name as a class-name matcher right away, before any rules
        // exist, so the rule registry already knows about it.
        agentContext.getRuleRegistry().addClassNameMatcher(new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS, strings[14])));


        // Each interceptor class is bound under its own fully qualified name. Rules built later
        // refer to these classes, so the bindings are made before instrument applies any group.
        InterceptorClassRegistryBoot.bindClass(ServletInterceptor.class.getName(), ServletInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(FilterInterceptor.class.getName(), FilterInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(FilterChainInterceptor.class.getName(), FilterChainInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpRequestInterceptor.class.getName(), com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpRequestInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpResponseInterceptor.class.getName(), com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpResponseInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpSessionInterceptor.class.getName(), com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpSessionInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpForwardInterceptor.class.getName(), com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpForwardInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpHeaderInterceptor.class.getName(), com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpHeaderInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusInterceptor.class.getName(), com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusInterceptor.class);


        // These three are bound as shared instances rather than as classes. PojoServletInterceptor
        // is also bound by class a few lines below.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServiceSignatureInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new HttpErrorInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PojoServletInterceptor());


        InterceptorClassRegistryBoot.bindClass(MethodSplitInterceptor.class.getName(), MethodSplitInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(JdbcStatementInterceptor.class.getName(), JdbcStatementInterceptor.class);


        InterceptorClassRegistryBoot.bindClass(ServletOutputInterceptor.class.getName(), ServletOutputInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(PojoServletInterceptor.class.getName(), PojoServletInterceptor.class);


        // Registers this object for the class sets keyed by strings[10] and strings[39]. The same
        // two keys are the dynamic properties set on the subclass servlet binding and the default
        // naming binding, and they are the only data points onPropertyValuesChanged acts on.
        this.agentContext.getClassSetRegistry().addListener(strings[10], this);
        this.agentContext.getClassSetRegistry().addListener(strings[39], this);


        InterceptorClassRegistryBoot.bindClass(RequestNamingInterceptor.class.getName(), RequestNamingInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ForwardNamingInterceptor.class.getName(), ForwardNamingInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(EntryPointInterceptor.class.getName(), EntryPointInterceptor.class);

        // Also listens for strings[22], the class-list property key. onPropertyValuesChanged has
        // no branch for this key, so such events leave the rules unchanged.
        this.agentContext.getClassSetRegistry().addListener(strings[22], this);

        // The helper monitors register their interceptors now, and their instrument methods run
        // later from instrument().
        this.muleCorrelator.registerInterceptors();
        this.messageMonitor.registerInterceptors();
        this.webMethodsMonitor.registerInterceptors();
        this.requestMonitor.instrument(agentContext);
        if (flowFlag) {
            AgentFlags.flowToggle = !AgentFlags.flowToggle;
        }
    }

    /**
     * Applies every rule group. Groups in the first block need match points, service endpoints or
     * custom matching to be enabled. A BciException from any step that throws ends the pass at
     * that point: an exception from registerPojoRules, for example, also skips
     * registerServiceRules and every monitor after it. Steps that catch their own exceptions let
     * the pass continue.
     */
    public void instrument() {
        try {
            // Logs whether match points are enabled and whether endpoint rules exist. A null
            // endpoint state is printed as null rather than false.
            logger.info(strings[30] + this.matchPointConfig.isEnabled() + strings[29] + (null != this.serviceEndpointsState ? Boolean.valueOf(this.serviceEndpointsState.hasEnabledRules()) : null));

            if ((this.matchPointConfig.isEnabled()) || (isServiceEndpointsEnabled()) || (isCustomMatchingEnabled())) {
                registerServletRules();
                registerCallTypes();
                // Applies method-split rules from the bound config first. applyCustomMatchPoints
                // then resets the same group, so the group ends up holding the rules of whichever
                // config getMatchPointConfig returns, whenever that value is non-null.
                applyMatchPoints(this.matchPointConfig);
                applyCustomMatchPoints();
                registerStatementRules();
                registerServiceFilters();
                registerNamingRules();
                registerEndpointRules();
                registerBeanRules();
                registerDispatchRules();
                registerClassRules();
            }


            //always instrument no matter what
            registerErrorRules();
            registerStartupRules();

            // These steps run even when every matching source is disabled.
            startEsbTracking();
            registerPojoRules();
            registerServiceRules();

            this.scalaMonitor.start();
            this.messageMonitor.instrument(logger);
            this.muleCorrelator.instrument();
            this.commonMonitor.instrument();
            this.webServiceMonitor.instrument();
            this.joltMonitor.instrument();

            this.webMethodsMonitor.instrument();

        } catch (BciException e) {
            // Any exception that reaches here is logged with the class's simple name and a fixed
            // suffix. It is not rethrown.
            e.log(logger, getClass().getSimpleName() + strings[28]);
        }

    }

    /**
     * Binds one class method to StartupInterceptor and a second to StartupCompletionInterceptor.
     * Failures are logged, and the rest of instrument continues.
     */
    private void registerStartupRules() {
        try {
            startupRules.reset();

            logger.info(strings[50]);

            ClassMethodRule cr = new ClassMethodRule(strings[48], new MethodSignature(strings[46], new String[]{strings[45]}));

            InterceptorBinding cib = new InterceptorBinding(cr, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.StartupInterceptor.class);

            startupRules.addRule(cib);

            // This MethodSignature takes three arguments, while the one above takes two. The
            // second and third arguments both use strings[51].
            cr = new ClassMethodRule(strings[49], new MethodSignature(strings[52], strings[51], new String[]{strings[51]}));

            cib = new InterceptorBinding(cr, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.StartupCompletionInterceptor.class);

            startupRules.addRule(cib);


            startupRules.apply();

        } catch (BciException e) {
            e.log(logger, getClass().getSimpleName() + strings[47]);
        }

    }

    /**
     * Binds ServletInterceptor on SERVICE_SIGNATURE for two specific classes, strings[2] and
     * strings[0].
     */
    private void registerDispatchRules() {
        try {
            dispatchRules.reset();
            ClassMethodRule cr = new ClassMethodRule(strings[2], SERVICE_SIGNATURE);
            InterceptorBinding cib = new InterceptorBinding(cr, ServletInterceptor.class);
            dispatchRules.addRule(cib);

            cr = new ClassMethodRule(strings[0], SERVICE_SIGNATURE);
            cib = new InterceptorBinding(cr, ServletInterceptor.class);
            dispatchRules.addRule(cib);

            dispatchRules.apply();
        } catch (BciException e) {
            e.log(logger, getClass().getSimpleName() + strings[1]);
        }
    }

    /**
     * Builds the core servlet bindings. It covers every subclass of the base class strings[14],
     * one concrete class on its service signature, one class on all default signatures, one class
     * on one exact method name, a filter method bound to FilterInterceptor, and an interface
     * method bound to FilterChainInterceptor.
     */
    private void registerServletRules() {
        try {
            servletRules.reset();

            SubclassMethodRule rmcr = new SubclassMethodRule(strings[14], defaultRules);

            InterceptorBinding rmcib = new InterceptorBinding(rmcr, ServletInterceptor.class);
            // The dynamic property ties this binding to the class-set key strings[10]. Classes
            // reported under that key get their own rules in onPropertyValuesChanged.
            rmcib.setDynamicProperty(strings[10]);

            servletRules.addRule(rmcib);

            // This matcher goes straight into the registry and is not part of servletRules, so a
            // later reset of the group does not remove it.
            agentContext.getRuleRegistry().addClassNameMatcher(new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS, strings[9])));

            ClassMethodRule servletRule = new ClassMethodRule(strings[9], SERVICE_SIGNATURE);

            InterceptorBinding servletInterceptor = new InterceptorBinding(servletRule, ServletInterceptor.class);
            servletRules.addRule(servletInterceptor);

            servletRule = new ClassMethodRule(strings[19], defaultRules);
            servletInterceptor = new InterceptorBinding(servletRule, ServletInterceptor.class);
            servletRules.addRule(servletInterceptor);


            servletRule = new ClassMethodRule(strings[13], new StringMatch(StringMatchType.EQUALS, strings[17]));

            servletInterceptor = new InterceptorBinding(servletRule, ServletInterceptor.class);
            servletRules.addRule(servletInterceptor);


            servletRule = new ClassMethodRule(strings[11], new StringMatch(StringMatchType.EQUALS, strings[16]));

            servletInterceptor = new InterceptorBinding(servletRule, FilterInterceptor.class);
            servletRules.addRule(servletInterceptor);

            InterfaceMethodRule servletFilterRule = new InterfaceMethodRule(strings[18], new StringMatch(StringMatchType.EQUALS, strings[15]));

            servletInterceptor = new InterceptorBinding(servletFilterRule, FilterChainInterceptor.class);
            servletRules.addRule(servletInterceptor);

            servletRules.apply();
        } catch (BciException e) {
            e.log(logger, getClass().getSimpleName() + strings[12]);
        }
    }

    /**
     * Always binds ServiceSignatureInterceptor to the interface method strings[64]. Further
     * bindings are added only when the property strings[27] passes the boolean test, so turning
     * that property off and calling this again drops them.
     */
    private void registerServiceRules() throws BciException {
        serviceRules.reset();


        InterfaceMethodRule sigRule = new InterfaceMethodRule(strings[54], new StringMatch(StringMatchType.EQUALS, strings[64]));
        InterceptorBinding sigInterceptor = new InterceptorBinding(sigRule, ServiceSignatureInterceptor.class);
        serviceRules.addRule(sigInterceptor);

        // The property can be missing. toBoolean is called with true as its default argument, so
        // the extra bindings stay on unless the value turns them off.
        String useFilters = this.properties.get(strings[27]);

        if ((com.fenvetra.ee.util.string.StringUtils.toBoolean(useFilters, true))) {


            logger.info(strings[58]);
            sigRule = new InterfaceMethodRule(strings[54], new StringMatch(StringMatchType.EQUALS, strings[55]));
            sigInterceptor = new InterceptorBinding(sigRule, ServiceSignatureInterceptor.class);
            serviceRules.addRule(sigInterceptor);


            logger.info(strings[63]);

            // Three class-method bindings follow. The first two use ScalaAsyncInterceptor and the
            // third uses ScalaCompletionInterceptor.
            ClassMethodRule waitRule = new ClassMethodRule(strings[59], new StringMatch(StringMatchType.EQUALS, strings[60]));
            InterceptorBinding waitInterceptor = new InterceptorBinding(waitRule, ScalaAsyncInterceptor.class);
            serviceRules.addRule(waitInterceptor);

            ClassMethodRule notifyRule = new ClassMethodRule(strings[61], new StringMatch(StringMatchType.EQUALS, strings[56]));
            InterceptorBinding notifyInterceptor = new InterceptorBinding(notifyRule, ScalaAsyncInterceptor.class);
            serviceRules.addRule(notifyInterceptor);

            ClassMethodRule notifyAllRule = new ClassMethodRule(strings[62], new StringMatch(StringMatchType.EQUALS, strings[57]));
            InterceptorBinding notifyAllInterceptor = new InterceptorBinding(notifyAllRule, ScalaCompletionInterceptor.class);
            serviceRules.addRule(notifyAllInterceptor);
        }

        // apply runs in both branches, so the reduced rule set also takes effect when the property
        // disables the extra bindings.
        serviceRules.apply();
    }


    /**
     * Installs only the HttpErrorInterceptor binding. instrument calls this whether or not
     * matching is enabled.
     */
    private void registerErrorRules() {
        try {
            errorRules.reset();

            ClassMethodRule cr = new ClassMethodRule(strings[70], new StringMatch(StringMatchType.EQUALS, strings[71]));
            InterceptorBinding cib = new InterceptorBinding(cr, HttpErrorInterceptor.class);
            errorRules.addRule(cib);

            errorRules.apply();
        } catch (BciException e) {
            e.log(logger, getClass().getSimpleName() + strings[72]);
        }
    }

    /**
     * Records five class names with the snapshot service as SERVLET call types. strings[13] and
     * strings[35] share the label strings[33].
     */
    private void registerCallTypes() {
        this.snapshotManager.registerCallType(strings[14], CallType.SERVLET, strings[37]);
        this.snapshotManager.registerCallType(strings[9], CallType.SERVLET, strings[34]);
        this.snapshotManager.registerCallType(strings[36], CallType.SERVLET, strings[38]);
        this.snapshotManager.registerCallType(strings[13], CallType.SERVLET, strings[33]);
        this.snapshotManager.registerCallType(strings[35], CallType.SERVLET, strings[33]);
    }

    /**
     * Rebuilds the method-split group from the given config, one rule per custom match point that
     * has a split config. Every definition's rule must be a ServletMatchRule, otherwise the cast
     * throws ClassCastException. An empty list still resets and applies the group, which removes
     * earlier split rules.
     */
    public void applyMatchPoints(TransactionMatchPointConfig transactionConfig) throws BciException {
        boolean flowFlag = AgentFlags.flowFlag;
        if (null != this.methodSplitRules) {
            this.methodSplitRules.reset();

            for (CustomMatchPointDefinition matchPoint : (ArrayList<CustomMatchPointDefinition>) (ArrayList) transactionConfig.getCustomMatchPointDefinitionsAsArrayList()) {
                addMethodSplitRule((ServletMatchRule) matchPoint.getMatchPointRule());
                // If AgentFlags.flowFlag was true on entry, only the first definition is
                // processed.
                if (flowFlag) break;
            }
            this.methodSplitRules.apply();
        }
    }

    /**
     * Reads the config through getMatchPointConfig and applies it only when it is non-null. With a
     * null config the group keeps what applyMatchPoints last installed.
     */
    public void applyCustomMatchPoints() throws BciException {
        TransactionMatchPointConfig transactionConfig = getMatchPointConfig();
        if (null != transactionConfig) {


            applyMatchPoints(transactionConfig);


        }
    }

    /**
     * Does nothing when the rule has no method-split config. Otherwise it binds
     * MethodSplitInterceptor to the named class and method.
     */
    private void addMethodSplitRule(ServletMatchRule request) {
        if (request.getMethodSplitConfig() != null) {
            String methodName = request.getMethodSplitConfig().getMethodName();
            // Strips a parameter list so that only the bare name is matched. "process(int)" has
            // its parenthesis at index 7 and becomes "process". A name with no parenthesis (index
            // -1) is kept as it is, and so is one that starts with '(' (index 0).
            if (methodName.indexOf('(') > 0) {
                methodName = methodName.substring(0, methodName.indexOf('('));
            }
            ClassMethodRule classMethodRule = new ClassMethodRule(request.getMethodSplitConfig().getClassName(), new StringMatch(StringMatchType.EQUALS, methodName));


            InterceptorBinding classMethodInterceptor = new InterceptorBinding(classMethodRule, MethodSplitInterceptor.class);
            methodSplitRules.addRule(classMethodInterceptor);

            // The debug message uses the original method name, including any parameter list.
            if (logger.isDebugEnabled())
                logger.debug(strings[20] + request.getMethodSplitConfig().getClassName() + "" + strings[21] + request.getMethodSplitConfig().getMethodName() + "");
        }
    }


    /**
     * Returns early without touching statementRules when the context is restricted, so any earlier
     * statement rules stay in place.
     */
    private void registerStatementRules() {
        try {
            if (agentContext.isRestricted()) return;
            statementRules.reset();

            // INLIST matches any method named in the list held by strings[43], so one rule covers
            // several methods of the class strings[44].
            ClassMethodRule ssr = new ClassMethodRule(strings[44], new StringMatch(StringMatchType.INLIST, strings[43]));
            InterceptorBinding ssi = new InterceptorBinding(ssr, JdbcStatementInterceptor.class);
            statementRules.addRule(ssi);

            statementRules.apply();
        } catch (BciException e) {
            e.log(logger, getClass().getSimpleName() + strings[42]);
        }
    }


    /**
     * Adds four class-filter matchers directly to the registry. They are not part of any rule
     * group, so no reset in this class removes them, and each call adds them again.
     */
    private void registerServiceFilters() {
        agentContext.getRuleRegistry().addClassFilterMatcher(new ClassFilterMatcher(new StringMatch(StringMatchType.EQUALS, strings[75])));
        agentContext.getRuleRegistry().addClassFilterMatcher(new ClassFilterMatcher(new StringMatch(StringMatchType.EQUALS, strings[73])));

        agentContext.getRuleRegistry().addClassFilterMatcher(new ClassFilterMatcher(new StringMatch(StringMatchType.EQUALS, strings[76])));
        agentContext.getRuleRegistry().addClassFilterMatcher(new ClassFilterMatcher(new StringMatch(StringMatchType.EQUALS, strings[74])));


    }

    /**
     * Reads the comma-style class list from the property strings[22] and binds ServletInterceptor
     * on defaultRules for each listed class. The method does nothing at all when match points are
     * disabled, so an older class list stays applied. servicePropertyChanged calls this again when
     * the list changes.
     */
    private void registerClassRules() throws BciException {
        boolean flowFlag = AgentFlags.flowFlag;
        if (this.matchPointConfig.isEnabled()) {
            String useClassListsString = this.properties.get(strings[22]);

            List<String> classList = com.fenvetra.ee.util.string.StringUtils.splitToList(useClassListsString);

            this.classListRules.reset();

            for (String className : classList) {

                logger.info(strings[31] + className + "");
                ClassMethodRule sr = new ClassMethodRule(className, this.defaultRules);
                InterceptorBinding si = new InterceptorBinding(sr, ServletInterceptor.class);
                this.classListRules.addRule(si);
                // If AgentFlags.flowFlag was true on entry, only the first listed class is bound.
                if (flowFlag) break;
            }
            this.classListRules.apply();
        }
    }


    /**
     * Binds ServletInterceptor for strings[83], both on that exact class and on its subclasses,
     * once for each of the two inherited signature sets.
     */
    private void registerBeanRules() {
        try {
            beanRules.reset();

            logger.info(strings[80]);

            ClassMethodRule cr = new ClassMethodRule(strings[83], this.CallMapFactory);
            InterceptorBinding cib = new InterceptorBinding(cr, ServletInterceptor.class);
            beanRules.addRule(cib);

            cr = new ClassMethodRule(strings[83], this.CallRecord);
            cib = new InterceptorBinding(cr, ServletInterceptor.class);
            beanRules.addRule(cib);


            logger.info(strings[81]);

            SubclassMethodRule rmcr = new SubclassMethodRule(strings[83], this.CallMapFactory);

            InterceptorBinding rmcib = new InterceptorBinding(rmcr, ServletInterceptor.class);

            beanRules.addRule(rmcib);

            rmcr = new SubclassMethodRule(strings[83], this.CallRecord);

            rmcib = new InterceptorBinding(rmcr, ServletInterceptor.class);

            beanRules.addRule(rmcib);

            beanRules.apply();
        } catch (BciException e) {
            e.log(logger, getClass().getSimpleName() + strings[82]);
        }
    }


    /**
     * The ESB tracker applies its own rules. instrument runs this on every pass, whatever the
     * match settings.
     */
    private void startEsbTracking() {
        esbTracker.instrument();
    }

    /**
     * Rebuilds the naming group when match points or custom matching are enabled. The default
     * interface naming rule is added if the naming flag strings[25] is true in any of three
     * places: the global properties, the bound config's naming scheme, or the config from
     * getMatchPointConfig. Configured naming classes are always added. For example, a global value
     * of "true" with both naming schemes unset still adds the default rule.
     */
    private void registerNamingRules() throws BciException {
        if ((this.matchPointConfig.isEnabled()) || (isCustomMatchingEnabled())) {
            boolean globalUseJDBCNaming = Boolean.parseBoolean(this.properties.get(strings[25]));

            // This reads this.matchPointConfig even when only custom matching enabled the branch,
            // so the bound config must be non-null here.
            boolean useJDBCNaming = Boolean.parseBoolean((String) this.matchPointConfig.getDiscoveryConfig().getNamingSchemeProperties().get(strings[25]));

            boolean useJDBCNamingLabel = (null != getMatchPointConfig()) &&
                    (Boolean.parseBoolean((String) getMatchPointConfig().getDiscoveryConfig().getNamingSchemeProperties().get(strings[25])));

            // The flags are read before the reset, so an exception while reading them leaves the
            // previous naming rules in place.
            this.namingRules.reset();

            if (globalUseJDBCNaming || useJDBCNaming || useJDBCNamingLabel) {

                addDefaultNamingRule();

            }
            addNamingClasses();

            this.namingRules.apply();
        }
    }

    /**
     * Adds a RequestNamingInterceptor binding on NAMING_SIGNATURE for each class in the property
     * strings[23]. The caller handles reset and apply.
     */
    private void addNamingClasses() {
        boolean flowFlag = AgentFlags.flowFlag;
        String namingClasses = this.properties.get(strings[23]);

        List<String> classList = com.fenvetra.ee.util.string.StringUtils.splitToList(namingClasses);


        for (String className : classList) {

            logger.info(strings[53] + className + "");
            ClassMethodRule sr = new ClassMethodRule(className, this.NAMING_SIGNATURE);
            InterceptorBinding si = new InterceptorBinding(sr, RequestNamingInterceptor.class);
            this.namingRules.addRule(si);
            if (flowFlag) break;
        }
    }

    /**
     * Binds the naming interceptor to every implementation of the interface strings[41]. Its
     * dynamic property strings[39] is the class-set key that onPropertyValuesChanged expands into
     * per-class rules.
     */
    private void addDefaultNamingRule() {
        logger.info(strings[40]);
        InterfaceMethodRule sr = new InterfaceMethodRule(strings[41], this.NAMING_SIGNATURE);
        InterceptorBinding si = new InterceptorBinding(sr, RequestNamingInterceptor.class);
        si.setDynamicProperty(strings[39]);
        this.namingRules.addRule(si);
    }

    /**
     * Reacts to a new match-point config. Does nothing if bindAgent has not run or the config is
     * disabled. If the config's naming flag is true, the group is rebuilt with the default rule
     * and the configured classes. Otherwise the group is reset and applied empty, which removes
     * the naming rules. Unlike registerNamingRules, this check ignores the global property.
     */
    public void updateNaming(TransactionMatchPointConfig transactionMatchPointConfig) throws BciException {
        if (this.namingRules == null) return;

        if (transactionMatchPointConfig.isEnabled()) {
            boolean useJDBCNaming = Boolean.parseBoolean((String) transactionMatchPointConfig.getDiscoveryConfig().getNamingSchemeProperties().get(strings[25]));
            if (useJDBCNaming) {
                this.namingRules.reset();
                addDefaultNamingRule();
                addNamingClasses();
                this.namingRules.apply();
                // With flowFlag false, the method returns here, after the rebuild and before the
                // clearing reset below.
                if (!AgentFlags.flowFlag) return;
            }

            this.namingRules.reset();
            this.namingRules.apply();
        }
    }


    /**
     * Binds RequestNamingInterceptor to three classes and ForwardNamingInterceptor to one, all on
     * NAMING_SIGNATURE. EntryPointInterceptor is bound to strings[3] on SERVICE_SIGNATURE.
     */
    private void registerEndpointRules() {
        try {
            endpointRules.reset();

            ClassMethodRule servletRule = new ClassMethodRule(strings[4], this.NAMING_SIGNATURE);
            InterceptorBinding servletInterceptor = new InterceptorBinding(servletRule, RequestNamingInterceptor.class);
            endpointRules.addRule(servletInterceptor);


            servletRule = new ClassMethodRule(strings[6], this.NAMING_SIGNATURE);
            servletInterceptor = new InterceptorBinding(servletRule, RequestNamingInterceptor.class);
            endpointRules.addRule(servletInterceptor);


            servletRule = new ClassMethodRule(strings[8], this.NAMING_SIGNATURE);
            servletInterceptor = new InterceptorBinding(servletRule, RequestNamingInterceptor.class);
            endpointRules.addRule(servletInterceptor);

            servletRule = new ClassMethodRule(strings[5], this.NAMING_SIGNATURE);
            servletInterceptor = new InterceptorBinding(servletRule, ForwardNamingInterceptor.class);
            endpointRules.addRule(servletInterceptor);

            servletRule = new ClassMethodRule(strings[3], this.SERVICE_SIGNATURE);
            servletInterceptor = new InterceptorBinding(servletRule, EntryPointInterceptor.class);
            // This binding is marked to be applied always, unlike the others in this group.
            servletInterceptor.markAlwaysApply();

            endpointRules.addRule(servletInterceptor);


            endpointRules.apply();
        } catch (BciException e) {
            e.log(logger, getClass().getSimpleName() + strings[7]);
        }
    }


    /**
     * Turns POJO servlet matching on or off. The shared PojoInstrumentationState is updated to
     * match, so interceptors can read the current setting.
     */
    private void registerPojoRules() throws BciException {
        this.pojoRules.reset();
        String usePOJOInstrumentation = this.properties.get(strings[24]);
        // Only an explicit value disables POJO matching. A missing property enables it, "TRUE"
        // enables it because parseBoolean ignores case, and "yes" disables it.
        if ((usePOJOInstrumentation != null) &&
                (!Boolean.parseBoolean(usePOJOInstrumentation))) {
            PojoInstrumentationState.getInstance().setEnabled(false);
        } else {
            logger.info(strings[32]);
            PojoInstrumentationState.getInstance().setEnabled(true);

            // The match rule targets strings[14] and method strings[17], and uses the inherited
            // name list as its last criterion.
            PojoMatchRule pmr = new PojoMatchRule(POJOMatchType.MATCHES_CLASS, strings[14], strings[17], Arrays.asList(glammyObjectNames), PojoServletInterceptor.class);

            this.pojoRules.addPojoRule(pmr);
            if (AgentFlags.flowFlag) {
                PojoInstrumentationState.getInstance().setEnabled(false);
            }
        }


        // Runs after reset in both branches, so disabling applies an empty group and removes the
        // rule that was added before.
        this.pojoRules.apply();
    }

    /**
     * Handles the five keys registered in initConfig. It first stores the new value in properties,
     * putting a per-key default in place of null, and then rebuilds only the affected group. When
     * the kernel is disabled, the value is stored but nothing is rebuilt, and the next instrument
     * pass uses it.
     */
    public void servicePropertyChanged(String id, String property, String value) {
        boolean flowFlag = AgentFlags.flowFlag;
        logger.info(strings[67] + property + strings[66] + value);

        try {
            // The class list rebuilds classListRules, which takes effect only if match points are
            // enabled.
            if (property.equals(strings[22])) {

                this.properties.put(property, com.fenvetra.ee.util.string.StringUtils.defaultIfNull(value, ""));
                if (AgentKernel.getInstance().isDisabled()) return;

                registerClassRules();

                // With flowFlag false, a matched key returns at this point, so only one branch
                // runs for each call.
                if (!flowFlag) return;
            }
            if (property.equals(strings[23])) {

                this.properties.put(property, com.fenvetra.ee.util.string.StringUtils.defaultIfNull(value, ""));
                if (AgentKernel.getInstance().isDisabled()) return;

                registerNamingRules();

                if (!flowFlag) return;
            }
            // The naming flag and the naming class list both rebuild the whole naming group,
            // because registerNamingRules reads both keys.
            if (property.equals(strings[25])) {
                this.properties.put(property, com.fenvetra.ee.util.string.StringUtils.defaultIfNull(value, strings[69]));
                if (AgentKernel.getInstance().isDisabled()) return;

                registerNamingRules();

                if (!flowFlag) return;
            }

            if (property.equals(strings[24])) {
                this.properties.put(property, com.fenvetra.ee.util.string.StringUtils.defaultIfNull(value, strings[69]));
                if (AgentKernel.getInstance().isDisabled()) return;

                registerPojoRules();

                if (!flowFlag) return;
            }
            // This key controls the extra service bindings. registerServiceRules is the last
            // branch, so it has no return after it.
            if (property.equals(strings[27])) {
                this.properties.put(property, com.fenvetra.ee.util.string.StringUtils.defaultIfNull(value, strings[68]));
                if (AgentKernel.getInstance().isDisabled()) return;

                registerServiceRules();

            }

        } catch (BciException e) {
            e.log(logger, getClass().getSimpleName() + strings[65]);
        }
    }

    /**
     * Adds rules for classes reported at run time under the two class-set keys that bindAgent
     * subscribed to. Each class gets its binding added straight to the registry, and the binding
     * is applied to that class at once, without going through a rule group. That means no group
     * reset removes these bindings later.
     */
    public void onPropertyValuesChanged(String dataPoint, Set<String> dataValues) {
        boolean flowFlag = AgentFlags.flowFlag;
        try {
            // Classes under strings[10] get the full servlet treatment on defaultRules. Classes
            // under strings[39] get only the naming interceptor on NAMING_SIGNATURE.
            if (dataPoint.equals(strings[10])) {

                for (String className : dataValues) {

                    logger.info(strings[77] + className);
                    ClassMethodRule sr = new ClassMethodRule(className, this.defaultRules);
                    InterceptorBinding si = new InterceptorBinding(sr, ServletInterceptor.class);
                    this.agentContext.getRuleRegistry().addRule(si);
                    // Applies to just this one class, so already-loaded classes pick up the rule
                    // without a full instrument pass.
                    this.agentContext.applyToClasses(new String[]{
                            className});
                    if (flowFlag) break;
                }
                if (!flowFlag) return;
            }
            if (dataPoint.equals(strings[39]))
                for (String className : dataValues) {

                    logger.info(strings[79] + className);
                    ClassMethodRule sr = new ClassMethodRule(className, this.NAMING_SIGNATURE);
                    InterceptorBinding si = new InterceptorBinding(sr, RequestNamingInterceptor.class);
                    this.agentContext.getRuleRegistry().addRule(si);

                    this.agentContext.applyToClasses(new String[]{
                            className});
                    if (flowFlag) break;
                }
        } catch (BciException e) {
            e.log(logger, getClass().getSimpleName() + strings[78]);
        }
    }

    /**
     * Replaces the config that instrument and the register methods read next. Rules that were
     * already applied are not rebuilt by this call.
     */
    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public void setServiceEndpoints(ServiceEndpointRules serviceEndpoints) {
        this.serviceEndpointsState = serviceEndpoints;
    }

    /**
     * A null endpoint state counts as disabled, so it is checked before hasEnabledRules is called.
     */
    private boolean isServiceEndpointsEnabled() {
        return (null != this.serviceEndpointsState) && (this.serviceEndpointsState.hasEnabledRules());
    }

    // Second stage of the string table decoding: cyclic XOR over the characters.
    private static String decodeString(char[] chars) {
        // Each character is XORed in place with one of five fixed key characters, chosen by index
        // modulo 5. Index 7 gives 7 % 5 = 2 and uses the case 2 key, and index 10 uses the case 0
        // key again. An empty array returns an empty string.
        for (int i = 0, length = chars.length; i < length; i++)
            switch (i % 5) {
                case 0:
                    chars[i] ^= 'A';
                    break;
                case 1:
                    chars[i] ^= '\007';
                    break;
                case 2:
                    chars[i] ^= 'c';
                    break;
                case 3:
                    chars[i] ^= '[';
                    break;
                default:
                    chars[i] ^= '\013';
            }
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    // First stage of the string table decoding.
    private static char[] decodeChars(String value) {
        // Only a single-character input is changed here, by one XOR with 0xB. Longer or empty
        // inputs pass through unchanged to the second stage.
        char[] chars = value.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0xB;
        return chars;
    }

}
