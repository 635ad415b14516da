/*
 * Sets up bytecode instrumentation that wraps application entry points in a transaction
 * interceptor, and keeps that setup in step with configuration changes. init must run first: it
 * reads the service properties and thresholds and registers for property changes. initialize then
 * stores the instrumentation context and match-point configuration, registers this object with the
 * class-set registry and creates one InstrumentationSession per binding group. start installs the
 * groups only when matching is enabled, endpoint rules exist or isAlwaysEnabled holds. Later
 * property and class-set callbacks update the shared name lists and threshold settings, or add
 * interception points and instrument classes at runtime.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigPropertyChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.FilteredClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterfaceMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Matchers;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignatureMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ThresholdSettings;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TypeMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RmiEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The config manager calls servicePropertyChanged for the keys registered in init, and the
 * class-set registry calls onPropertyValuesChanged for the set registered in initialize.
 */
public class TransactionMonitor2 extends AbstractTransactionMonitor implements TransactionConfigListener2, IConfigPropertyChangeListener, ServiceLifecycle {

    // Encoded string pool, decoded when the class is initialized.
    // Entries are XOR-encoded UTF-16 char arrays with per-index masks.
    private static final String[] lookupStrings = {
            // 0
            xorDecode(toXorChars("")),
            // 1
            xorDecode(toXorChars("")),
            // 2
            xorDecode(toXorChars("")),
            // 3
            xorDecode(toXorChars("")),
            // 4
            xorDecode(toXorChars("")),
            // 5
            xorDecode(toXorChars("")),
            // 6
            xorDecode(toXorChars("")),
            // 7
            xorDecode(toXorChars("")),
            // 8
            xorDecode(toXorChars("")),
            // 9
            xorDecode(toXorChars("")),
            // 10
            xorDecode(toXorChars("")),
            // 11
            xorDecode(toXorChars("")),
            // 12
            xorDecode(toXorChars("")),
            // 13
            xorDecode(toXorChars("")),
            // 14
            xorDecode(toXorChars("")),
            // 15
            xorDecode(toXorChars("")),
            // 16
            xorDecode(toXorChars("")),
            // 17
            xorDecode(toXorChars("")),
            // 18
            xorDecode(toXorChars("")),
            // 19
            xorDecode(toXorChars("")),
            // 20
            xorDecode(toXorChars("")),
            // 21
            xorDecode(toXorChars("")),
            // 22
            xorDecode(toXorChars("")),
            // 23
            xorDecode(toXorChars("")),
            // 24
            xorDecode(toXorChars("")),
            // 25
            xorDecode(toXorChars("")),
            // 26
            xorDecode(toXorChars("")),
            // 27
            xorDecode(toXorChars("")),
            // 28
            xorDecode(toXorChars("")),
            // 29
            xorDecode(toXorChars("")),
            // 30
            xorDecode(toXorChars("")),
            // 31
            xorDecode(toXorChars("")),
            // 32
            xorDecode(toXorChars("")),
            // 33
            xorDecode(toXorChars("")),
            // 34
            xorDecode(toXorChars(""))
    };

    // Config and logging keys
    public static final String CONFIG_KEY =
            xorDecode(toXorChars(""));
    /**
     * The same logger is handed to all five sessions and used for every failure message logged by
     * the install methods.
     */
    private static final Logger LOG = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * RMI entry method name; installRmiBindings pairs it with a signature matcher on the interface
     * and ARG_TYPES.
     */
    private static final String ENTRY_METHOD =
            xorDecode(toXorChars(""));


    public static final ClassFilter ENTRY_MATCHER = new DefaultClassFilter();


    /**
     * One shared filter instance given to the hierarchy, interface and per-class matchers built
     * below; the EJB-call and RMI matchers are built without it.
     */
    public static final ClassFilter EXCLUDE_FILTER = new ClassExclusionFilter();

    /**
     * Five argument type names passed as one array to MethodSignatureMatcher, so their order is
     * the order the match uses.
     */
    private static final String[] ARG_TYPES = new String[]{xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))};

    /**
     * Set only by initialize, and read by every install method and by onPropertyValuesChanged, so
     * initialize must run before start or any class-set callback.
     */
    private InstrumentationContext instrumentationContext;
    private SnapshotCollector snapshotCollector;
    /**
     * Volatile because setMatchPointConfig can replace it while start or installRuleBindings read
     * isEnabled; it must be non-null before either runs.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    /**
     * May be null; every read goes through hasEndpointRules, which checks for null first.
     */
    private volatile ServiceEndpointRules endpointRules;
    /**
     * Taken from the service config in init; installRuleBindings reads two class lists from it,
     * and servicePropertyChanged writes one of them back.
     */
    private Map<String, String> propertyValues;

    /**
     * One session per binding group: each install method catches its own InstrumentationException,
     * so a failed commit in one group is logged and the later groups in start still install.
     */
    private InstrumentationSession ruleSession;
    private InstrumentationSession ejbSession;
    private InstrumentationSession springSession;
    private InstrumentationSession ejbCallSession;
    private InstrumentationSession rmiSession;

    /**
     * Starts empty and is replaced whole, never edited in place. ExitCallFilter receives this
     * AtomicReference itself, so a later set call changes what it reads through the reference.
     */
    private final AtomicReference<List<String>> ignoredNames = new AtomicReference<List<String>>(Collections.<String>emptyList());

    /**
     * Starts as a fixed list of three pool entries and, like ignoredNames, is replaced whole by
     * servicePropertyChanged.
     */
    private final AtomicReference<List<String>> monitoredNames = new AtomicReference<List<String>>(Arrays.asList(lookupStrings[33], lookupStrings[32], lookupStrings[34]));

    /**
     * The volatile ints mirror the values in thresholdSettings and serve as the fallback when a
     * new threshold value is parsed.
     */
    private volatile int slowThreshold;
    private volatile int errorThreshold;
    /**
     * A single instance is passed to every interception point this class creates; the threshold
     * setters in servicePropertyChanged change this same instance.
     */
    private ThresholdSettings thresholdSettings;

    /**
     * Copies the service properties and current thresholds and builds the shared
     * ThresholdSettings. It must run before start because the install methods read propertyValues
     * and thresholdSettings.
     */
    public void init(ServiceConfigData configData, IConfigManager manager) {
        propertyValues = configData.getProperties();
        slowThreshold = AgentContext.getSlowThreshold();
        errorThreshold = AgentContext.getErrorThreshold();
        thresholdSettings = new ThresholdSettings(slowThreshold, errorThreshold);
        String[] configKeys = {lookupStrings[5], lookupStrings[9], lookupStrings[6], lookupStrings[7], lookupStrings[8]};

        // Registers under the service name in pool entry 4 for exactly the five keys listed above;
        // servicePropertyChanged handles these same five names.
        manager.registerConfigPropertyChangeListener(lookupStrings[4], configKeys, this);
    }

    /**
     * Stores the collaborators, binds TransactionInterceptor for injection, subscribes to the
     * class set in pool entry 3 and adds custom match rules. The sessions are created last, so no
     * install can run until this method returns.
     */
    public void initialize(InstrumentationContext context, SnapshotService snapshotService, TransactionMatchPointConfig config, ServiceEndpointRules endpointConfig) {
        this.instrumentationContext = context;
        this.matchPointConfig = config;
        this.endpointRules = endpointConfig;
        this.snapshotCollector = new SnapshotCollector(snapshotService);

        // Register interceptor class reference for bytecode injection
        InterceptorClassRegistryBoot.bindClass(TransactionInterceptor.class.getName(), TransactionInterceptor.class);

        // Register as listener for dynamic class-list updates
        context.getClassSetRegistry()
                .addListener(lookupStrings[3], this);

        // Register custom match rules
        MatchRuleRegistrar.addMatchRules(context);

        // Initialize session wrappers for each instrumentation layer
        ruleSession = new InstrumentationSession(LOG, instrumentationContext);
        ejbSession = new InstrumentationSession(LOG, instrumentationContext);
        springSession = new InstrumentationSession(LOG, instrumentationContext);
        ejbCallSession = new InstrumentationSession(LOG, instrumentationContext);
        rmiSession = new InstrumentationSession(LOG, instrumentationContext);
    }

    public void start() {
        // If none of the three conditions holds, nothing is installed and later property changes
        // cannot install the rule group either, because installRuleBindings repeats this same
        // check.
        if (matchPointConfig.isEnabled() || hasEndpointRules() || isAlwaysEnabled()) {
            installEjbBindings();
            installHttpBindings();
            installEjbCallBindings();
            installRmiBindings();
            // Runs last; it is also called on its own from servicePropertyChanged, which is why it
            // repeats the enable check.
            installRuleBindings();
        }
    }

    /**
     * Only replaces the volatile reference and installs nothing; the new value affects the next
     * start or installRuleBindings check.
     */
    public void setMatchPointConfig(TransactionMatchPointConfig config) {
        this.matchPointConfig = config;
    }

    /**
     * Like setMatchPointConfig, this only changes what hasEndpointRules sees on its next call.
     */
    public void setEndpointRules(ServiceEndpointRules rules) {
        this.endpointRules = rules;
    }

    private void installSecondaryBindings() {
        ClassMatcher ejbMatchRule = new ClassMatcher(lookupStrings[29]);
        MatchRule ejbExitCallRule = new MatchRule(ejbMatchRule, new EjbExitCallListener());
        instrumentationContext.getRuleRegistry().addRule(ejbExitCallRule);

        ClassMatcher httpMatchRule = new ClassMatcher(lookupStrings[31]);
        MatchRule httpExitCallRule = new MatchRule(httpMatchRule, new EjbExitCallListener());
        instrumentationContext.getRuleRegistry().addRule(httpExitCallRule);

        TypeMatcher rmiMatchRule = new TypeMatcher(lookupStrings[10]);
        MatchRule rmiExitCallRule = new MatchRule(rmiMatchRule, new EjbExitCallListener());
        instrumentationContext.getRuleRegistry().addRule(rmiExitCallRule);
    }

    /**
     * Adds two hierarchy-based entry points, one for each of pool entries 29 and 31, in one
     * session and commits them together; any InstrumentationException from begin, add or commit is
     * logged with the suffix in pool entry 30.
     */
    private void installEjbBindings() {
        try {
            ejbSession.begin();

            ClassHierarchyMatcher ejbEntryMatcher = new ClassHierarchyMatcher(lookupStrings[29], EXCLUDE_FILTER);
            InterceptionPoint ejbEntryPoint = new InterceptionPoint(ejbEntryMatcher, TransactionInterceptor.class);
            ejbEntryPoint.setThresholds(thresholdSettings);
            ejbSession.add(ejbEntryPoint);

            ClassHierarchyMatcher httpSessionMatcher = new ClassHierarchyMatcher(lookupStrings[31], EXCLUDE_FILTER);
            InterceptionPoint httpSessionEntryPoint = new InterceptionPoint(httpSessionMatcher, TransactionInterceptor.class);
            httpSessionEntryPoint.setThresholds(thresholdSettings);
            ejbSession.add(httpSessionEntryPoint);

            ejbSession.commit();
        } catch (InstrumentationException e) {
            e.log(LOG, getClass().getSimpleName() + lookupStrings[30]);
        }
    }

    /**
     * Builds three entry points in one session, each tagged with the class set name in pool entry
     * 3, the same name onPropertyValuesChanged listens for.
     */
    private void installHttpBindings() {
        try {
            springSession.begin();

            // A filtered class matcher that starts with a prefix-exclusion filter and the shared
            // exclusion filter; ExitCallFilter is added next with the two name-list references.
            FilteredClassMatcher filterBuilder = new FilteredClassMatcher(lookupStrings[10], new ExcludedPrefixInstrumentationFilter(this), EXCLUDE_FILTER);
            filterBuilder.addFilter(new ExitCallFilter(this, monitoredNames, ignoredNames));
            InterceptionPoint servletEntryPoint = new InterceptionPoint(filterBuilder, TransactionInterceptor.class);
            servletEntryPoint.setClassSetName(lookupStrings[3]);
            servletEntryPoint.setThresholds(thresholdSettings);
            springSession.add(servletEntryPoint);

            InterfaceMatcher springFilterRule = new InterfaceMatcher(lookupStrings[13], EXCLUDE_FILTER);
            InterceptionPoint springFilterEntryPoint = new InterceptionPoint(springFilterRule, TransactionInterceptor.class);
            springFilterEntryPoint.setClassSetName(lookupStrings[3]);
            springFilterEntryPoint.setThresholds(thresholdSettings);
            springSession.add(springFilterEntryPoint);

            InterfaceMatcher springMvcRule = new InterfaceMatcher(lookupStrings[11], EXCLUDE_FILTER);
            InterceptionPoint springMvcEntryPoint = new InterceptionPoint(springMvcRule, TransactionInterceptor.class);
            springMvcEntryPoint.setClassSetName(lookupStrings[3]);
            springMvcEntryPoint.setThresholds(thresholdSettings);
            springSession.add(springMvcEntryPoint);

            springSession.commit();
        } catch (InstrumentationException e) {
            e.log(LOG, getClass().getSimpleName() + lookupStrings[12]);
        }
    }

    /**
     * Binds EjbCallInterceptor after begin. The loop creates one entry point per host class, so
     * the two host names give two points, each matching the single method name in pool entry 26.
     */
    private void installEjbCallBindings() {
        try {
            ejbCallSession.begin();
            InterceptorClassRegistryBoot.bindClass(EjbCallInterceptor.class.getName(), EjbCallInterceptor.class);

            String[] callbackHosts = new String[]{lookupStrings[23], lookupStrings[25]};
            for(String host : callbackHosts) {
                ClassMethodMatcher callbackMatcher = new ClassMethodMatcher(host, new String[]{lookupStrings[26]});
                InterceptionPoint callbackEntryPoint = new InterceptionPoint(callbackMatcher, EjbCallInterceptor.class);
                callbackEntryPoint.setThresholds(thresholdSettings);
                ejbCallSession.add(callbackEntryPoint);
            }

            ejbCallSession.commit();
        } catch (InstrumentationException e) {
            e.log(LOG, getClass().getSimpleName() + lookupStrings[24]);
        }
    }

    /**
     * Builds a single entry point for the RMI interceptor: the signature matcher combines the
     * interface name in entry 2, the method name in entry 0 and ARG_TYPES, and
     * Matchers.forSignature wraps it into the method matcher.
     */
    private void installRmiBindings() {
        try {
            rmiSession.begin();
            InterceptorClassRegistryBoot.bindClass(RmiEntryPointInterceptor.class.getName(), RmiEntryPointInterceptor.class);

            MethodSignatureMatcher interfaceAndArgMatcher = new MethodSignatureMatcher(lookupStrings[2], lookupStrings[0], ARG_TYPES);
            ClassMethodMatcher rmiMethodMatcher = new ClassMethodMatcher(ENTRY_METHOD, Matchers.forSignature(interfaceAndArgMatcher));
            InterceptionPoint rmiEntryPoint = new InterceptionPoint(rmiMethodMatcher, RmiEntryPointInterceptor.class);
            rmiEntryPoint.setThresholds(thresholdSettings);
            rmiSession.add(rmiEntryPoint);

            rmiSession.commit();
        } catch (InstrumentationException e) {
            e.log(LOG, getClass().getSimpleName() + lookupStrings[1]);
        }
    }

    /**
     * Installs one per-class entry point for every class named in either of two comma-style
     * property lists read through StringUtils.parseList.
     */
    private void installRuleBindings() {
        if (matchPointConfig.isEnabled() || hasEndpointRules() || isAlwaysEnabled()) {
            try {
                ruleSession.begin();

                // Collect class names from both configured properties
                Set<String> activeClass = new HashSet<String>();
                activeClass.addAll(StringUtils.parseList(propertyValues.get(CONFIG_KEY)));
                activeClass.addAll(StringUtils.parseList(propertyValues.get(lookupStrings[5])));

                // With both lists empty the loop adds nothing, but the session is still begun and
                // committed.
                for(String className : activeClass) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(lookupStrings[22] + className + "");
                    }
                    ClassMethodMatcher ruleMatcher = new ClassMethodMatcher(className, EXCLUDE_FILTER);
                    InterceptionPoint ruleEntryPoint = new InterceptionPoint(ruleMatcher, TransactionInterceptor.class);
                    ruleEntryPoint.setThresholds(thresholdSettings);
                    ruleSession.add(ruleEntryPoint);
                }

                ruleSession.commit();
            } catch (InstrumentationException e) {
                e.log(LOG, getClass().getSimpleName() + lookupStrings[21]);
            }
        }
    }

    /**
     * Each branch handles one registered key and returns, so at most one branch runs; any other
     * name is only logged.
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        LOG.info(lookupStrings[16] + propertyName +
                lookupStrings[15] + propertyValue + "");

        if ( propertyName.equals(lookupStrings[5]) ) {
            propertyValues.put(propertyName,propertyValue);
            // Reinstalls the rule group with the new list only while the kernel does not report
            // initializing; the value is stored in propertyValues either way.
            if ( AgentKernel.getInstance().isInitializing() == false ) { installRuleBindings(); }
            return;
        }

        if ( propertyName.equals(lookupStrings[9]) ) {
            // A null or empty split result leaves the previous ignored list in place, so this
            // value alone cannot clear it.
            List<String> prefixList = StringUtils.split(propertyValue,"");
            if ( prefixList != null && prefixList.size() > 0){
                ignoredNames.set(prefixList);
                LOG.info(lookupStrings[14] + prefixList);
            }
            return;
        }

        // Same rule as the ignored list, but a rejected value is also logged as given.
        if ( propertyName.equals(lookupStrings[6]) ) {
            List<String> prefixList = StringUtils.split(propertyValue, "");
            if ( prefixList != null && prefixList.size() > 0){
                monitoredNames.set(prefixList);
                LOG.info(lookupStrings[17] + prefixList);
            } else {
                LOG.info(lookupStrings[18] + propertyValue + "");
            }
            return;
        }

        if ( propertyName.equals(lookupStrings[7])) {
            // Parses with the current threshold as the fallback argument, then updates both the
            // volatile field and the shared ThresholdSettings instance.
            int threashold = StringUtils.parseInt(propertyValue, slowThreshold);
            slowThreshold = threashold;
            LOG.info(lookupStrings[20] + Integer.toString(threashold));
            thresholdSettings.setSlowThreshold(slowThreshold);
            return;
        }

        if ( propertyName.equals(lookupStrings[8])) {
            // Mirrors the slow-threshold branch for the error threshold.
            int threashold = StringUtils.parseInt(propertyValue, errorThreshold);
            errorThreshold = threashold;
            LOG.info(lookupStrings[19] + Integer.toString(threashold));
            thresholdSettings.setErrorThreshold(errorThreshold);
            return;
        }
    }

    /**
     * Reacts only to the class set in pool entry 3 and ignores any other set name. For each class
     * it registers an interception point first and then instruments that class at once. A failure
     * is logged per class and the loop goes on with the next class.
     */
    public void onPropertyValuesChanged(String setName, Set<String> classNames) {
        if (setName.equals(lookupStrings[3])) {
            for(String className : classNames) {
                LOG.info(lookupStrings[28] + className);
                ClassMethodMatcher classMatcher = new ClassMethodMatcher(className, EXCLUDE_FILTER);
                InterceptionPoint classEntryPoint = new InterceptionPoint(classMatcher, TransactionInterceptor.class);
                classEntryPoint.setClassSetName(lookupStrings[3]);
                classEntryPoint.setThresholds(thresholdSettings);
                instrumentationContext.getRuleRegistry().addInterceptionPoint(classEntryPoint);

                try {
                    instrumentationContext.instrumentClasses(new String[]{className});
                } catch (InstrumentationException e) {
                    e.log(LOG, getClass().getSimpleName() + lookupStrings[27]);
                }
            }
        }
    }

    /**
     * Returns false when no rules object has been given, so callers can skip the null check.
     */
    private boolean hasEndpointRules() {
        return (null != endpointRules && endpointRules.hasEnabledRules());
    }

    // ========== XOR decode helpers ==========
    private static char[] toXorChars(String s) {
        // Only a one-character string is changed here, by XOR with 0x18; longer or empty strings
        // pass through unchanged. Its result is then masked again by xorDecode.
        char[] a = s.toCharArray();
        if (a.length == 1) {
            // i=0, mask=0x18
            a[0] = (char) (a[0] ^ 0x18);
        }
        return a;
    }

    /**
     * Changes the array in place: each index i is XORed with a mask chosen by i % 5, so index 7
     * gives 7 % 5 = 2 and mask 0x54. It runs during static initialization, before any instance
     * field reads the pool.
     */
    private static String xorDecode(char[] a) {
        for (int i = 0, n = a.length; i < n; i++) {
            int m;
            switch (i % 5) {
                case 0:  m = 0x2A; break; // '*'
                case 1:  m = 0x54; break; // 'T'
                case 2:  m = 0x54; break; // 'T'
                case 3:  m = 0x7C; break; // '|'
                default: m = 0x18; break; // '\u0018'
            }
            a[i] = (char)(a[i] ^ m);
        }
        // Interning means equal pool entries share one String instance.
        return new String(a).intern();
    }
}
