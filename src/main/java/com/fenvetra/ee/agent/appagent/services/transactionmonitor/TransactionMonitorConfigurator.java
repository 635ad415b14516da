/*
 * Builds bytecode-instrumentation bindings for transaction monitoring and pushes them into an
 * InstrumentationContext through two InstrumentationSession objects. XML arrives through
 * onConfigChanged and parseXmlConfig and is held as a pending element. configure(engine, strict)
 * turns that element into a TransactionConfig with buildConfig, and refresh/applyConfig add its
 * bindings to the primary session inside a begin/commit pair. The secondary session holds fixed
 * bindings that registerInterceptors adds once, after the primary session exists. One
 * ThresholdSettings object is handed to every built binding and kept current by update; the static
 * name-resolution helpers serve the interceptors at run time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ThresholdSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomActivityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoMatchPointConfigurer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.SplitValueResolver;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.ElementUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Listens for service property changes (prefix lists) and, as an Observer of
 * TransactionMonitorService4, for threshold changes; a configure overload must run before refresh,
 * applyConfig or stop, because those use the session fields it creates.
 */
public class TransactionMonitorConfigurator implements ServicePropertyListener, Observer
{
    /**
     * Assigned last in the static initializer, after the string table is filled, so nothing
     * earlier in that block can log.
     */
    private static final Logger logger;
    /**
     * Pending XML set by parseXmlConfig; applyPendingConfig consumes it and nulls it so the same
     * element is not rebuilt twice.
     */
    private Element configElement;
    /**
     * Current configuration; while null, applyConfig returns without touching the engine.
     */
    private TransactionConfig interceptorConfig;
    /**
     * Kept only so the static getBciEngine accessor can hand it out; null until configure runs.
     */
    private InstrumentationContext bciEngine;
    /**
     * Carries the configuration-driven bindings; every applyConfig call opens and commits it again
     * with the current binding list.
     */
    private InstrumentationSession primaryBciSession;
    /**
     * Carries the fixed bindings added by registerInterceptors and is emptied by stop.
     */
    private InstrumentationSession secondaryBciSession;
    /**
     * Set by configure(engine, strict) before applyPendingConfig, which passes it to buildConfig
     * as the TransactionConfig enable flag.
     */
    private boolean strictMode;
    /**
     * One object passed to every binding buildConfig creates; update mutates it in place instead
     * of replacing it, so the field is final.
     */
    private final ThresholdSettings defaultConfigSource;
    private boolean initialized;
    /**
     * Used as the EQUALS value of the fixed AbstractInterceptorBase binding and as the second,
     * reject match of every postponed matcher in buildConfig.
     */
    private static final String matchValueA;
    /**
     * Used as the EQUALS value of the fixed PojoEntryPointInterceptor binding.
     */
    private static final String matchValueB;
    /**
     * String table addressed by index (element names, attribute names, log text), filled once in
     * the static initializer; indices 0 to 39 are all used.
     */
    private static final String[] obfuscatedStrings;

    /**
     * Binds one instance of each of the four interceptor classes before any binding naming those
     * classes is added, and seeds thresholds from the service's current values.
     */
    public TransactionMonitorConfigurator()
    {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AbstractInterceptorBase());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PojoEntryPointInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SynapseCallbackIdentificationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SynapseCallbackInterceptor());
        this.defaultConfigSource = new ThresholdSettings(TransactionMonitorService4.getSlowThreshold(), TransactionMonitorService4.getVerySlowThreshold());
    }
    
    /**
     * Both arguments are ignored; the only effect is subscribing this object so update runs when
     * the service notifies observers.
     */
    public void initialize(final ConfigData defaultConfig, final IConfigManager configManager) {
        TransactionMonitorService4.addObserver(this);
    }
    
    @Override
    public void update(final Observable o, final Object arg) {
        this.defaultConfigSource.setSlowThreshold(TransactionMonitorService4.getSlowThreshold());
        this.defaultConfigSource.setVerySlowThreshold(TransactionMonitorService4.getVerySlowThreshold());
    }
    
    public TransactionConfig getInterceptorConfig() {
        return this.interceptorConfig;
    }
    
    /**
     * The primary session must exist before refresh, which uses it; the secondary session is
     * created afterwards only for the fixed rules.
     */
    public void configure(final TransactionConfig config, final InstrumentationContext engine) {
        this.interceptorConfig = config;
        this.bciEngine = engine;
        this.primaryBciSession = new InstrumentationSession(TransactionMonitorConfigurator.logger, engine);
        this.refresh();
        this.secondaryBciSession = new InstrumentationSession(TransactionMonitorConfigurator.logger, engine);
        this.registerInterceptors();
    }
    
    /**
     * Variant for XML-driven setup: builds from the pending element if one is waiting, otherwise
     * logs an error and keeps any existing interceptorConfig; the fixed rules are registered in
     * both cases.
     */
    public void configure(final InstrumentationContext engine, final boolean strict) {
        this.bciEngine = engine;
        this.strictMode = strict;
        this.primaryBciSession = new InstrumentationSession(TransactionMonitorConfigurator.logger, engine);
        if (this.configElement != null) {
            this.applyPendingConfig();
            if (AgentFlags.mode != 0) {
                TransactionMonitorConfigurator.logger.error(TransactionMonitorConfigurator.obfuscatedStrings[34]);
            }
        }
        else {
            TransactionMonitorConfigurator.logger.error(TransactionMonitorConfigurator.obfuscatedStrings[34]);
        }
        this.secondaryBciSession = new InstrumentationSession(TransactionMonitorConfigurator.logger, engine);
        this.registerInterceptors();
    }
    
    /**
     * Does nothing without a pending element; otherwise builds, clears the element, then applies,
     * so a later call will not rebuild from the same XML.
     */
    void applyPendingConfig() {
        if (this.configElement != null) {
            this.interceptorConfig = this.buildConfig(this.configElement, this.strictMode);
            this.configElement = null;
            this.refresh();
        }
    }
    
    /**
     * Non-forced apply, so it is skipped while the agent kernel is suspended.
     */
    public void refresh() {
        this.applyConfig(false);
    }
    
    /**
     * Replaces the primary session's contents: begin, add every binding when the config is
     * enabled, commit; a disabled config still commits a session with no bindings.
     */
    public void applyConfig(final boolean forceConfigChange) {
        final int mode = AgentFlags.mode;
        if (this.interceptorConfig == null) {
            return;
        }
        // forceConfigChange (true only from forceRefresh) bypasses the suspended check; a null
        // config returns in both cases.
        if (!forceConfigChange && AgentKernel.getInstance().isSuspended()) {
            return;
        }
        try {
            this.primaryBciSession.begin();
            if (this.interceptorConfig.isEnabled()) {
                final List<InterceptorBinding> interceptorBindings = (List<InterceptorBinding>)this.interceptorConfig.getBindings();
                for (final InterceptorBinding binding : interceptorBindings) {
                    TransactionMonitorConfigurator.logger.info(TransactionMonitorConfigurator.obfuscatedStrings[24] + binding);
                    this.primaryBciSession.add(binding);
                    if (mode != 0) {
                        break;
                    }
                }
            }
            this.primaryBciSession.commit();
        }
        catch (BciEngineException e) {
            e.log(TransactionMonitorConfigurator.logger, this.getClass().getSimpleName() + TransactionMonitorConfigurator.obfuscatedStrings[25]);
        }
    }
    
    /**
     * Adds the two HTTP bindings and the two transaction bindings inside one begin/commit on the
     * secondary session.
     */
    private void registerInterceptors() {
        try {
            this.secondaryBciSession.begin();
            this.registerHttpRules();
            this.registerTransactionRules();
            this.secondaryBciSession.commit();
        }
        catch (BciEngineException e) {
            e.log(TransactionMonitorConfigurator.logger, this.getClass().getSimpleName() + TransactionMonitorConfigurator.obfuscatedStrings[33]);
        }
    }
    
    /**
     * One options object is shared by both bindings; resolveName is false, so names for these
     * calls come from CustomActivityHelper.resolveClassNameOf rather than SplitValueResolver.
     */
    private void registerHttpRules() {
        final InterceptorOptions options = new InterceptorOptions();
        options.setLabel(TransactionMonitorConfigurator.obfuscatedStrings[28]);
        options.setLevel(4);
        options.setResolveName(false);
        options.setCountedLabel((CountedLabel)null);
        final MethodMatcher2 httpMatcher = new MethodMatcher2(TransactionMonitorConfigurator.obfuscatedStrings[27], new StringMatch(StringMatchType.EQUALS, TransactionMonitorConfigurator.obfuscatedStrings[26]));
        final InterceptorBinding httpInterceptor = new InterceptorBinding(httpMatcher, SynapseCallbackIdentificationInterceptor.class);
        httpInterceptor.setOptions(options);
        this.secondaryBciSession.add(httpInterceptor);
        // Same matcher key as the first binding but a different EQUALS value, routed to
        // SynapseCallbackInterceptor.
        final MethodMatcher2 synapseDoneMatcher = new MethodMatcher2(TransactionMonitorConfigurator.obfuscatedStrings[27], new StringMatch(StringMatchType.EQUALS, TransactionMonitorConfigurator.obfuscatedStrings[29]));
        final InterceptorBinding synapseDoneInterceptor = new InterceptorBinding(synapseDoneMatcher, SynapseCallbackInterceptor.class);
        synapseDoneInterceptor.setOptions(options);
        this.secondaryBciSession.add(synapseDoneInterceptor);
    }
    
    /**
     * Same option settings as registerHttpRules, binding AbstractInterceptorBase on matchValueA
     * and PojoEntryPointInterceptor on matchValueB.
     */
    private void registerTransactionRules() {
        final InterceptorOptions options = new InterceptorOptions();
        options.setLabel(TransactionMonitorConfigurator.obfuscatedStrings[30]);
        options.setLevel(4);
        options.setResolveName(false);
        options.setCountedLabel((CountedLabel)null);
        final MethodMatcher2 matcher1 = new MethodMatcher2(TransactionMonitorConfigurator.obfuscatedStrings[31], new StringMatch(StringMatchType.EQUALS, TransactionMonitorConfigurator.matchValueA));
        final InterceptorBinding binding1 = new InterceptorBinding(matcher1, AbstractInterceptorBase.class);
        binding1.setOptions(options);
        this.secondaryBciSession.add(binding1);
        final MethodMatcher2 matcher2 = new MethodMatcher2(TransactionMonitorConfigurator.obfuscatedStrings[31], new StringMatch(StringMatchType.EQUALS, TransactionMonitorConfigurator.matchValueB));
        final InterceptorBinding binding2 = new InterceptorBinding(matcher2, PojoEntryPointInterceptor.class);
        binding2.setOptions(options);
        this.secondaryBciSession.add(binding2);
    }
    
    /**
     * Only records the change as pending; nothing reaches the engine until applyPendingConfig
     * runs.
     */
    public void onConfigChanged(final ConfigData newConfig) {
        if (newConfig == null || newConfig.getChange() == null) {
            return;
        }
        this.parseXmlConfig(newConfig.getChange());
    }
    
    /**
     * Non-XML changes are ignored and leave any earlier pending element in place; change must be
     * non-null, which onConfigChanged checks.
     */
    void parseXmlConfig(final ConfigChange change) {
        if (change.getType() == ServiceConfigDataTypes.XML) {
            this.configElement = com.fenvetra.ee.util.XmlUtil.getChild((Element)change.getData(), TransactionMonitorConfigurator.obfuscatedStrings[1]);
        }
    }
    
    /**
     * Hands an InterceptionRule built around this configurator to the agent scheduler with zero
     * delay, so it runs asynchronously rather than on the caller's thread.
     */
    private void scheduleRetry() {
        TransactionMonitorConfigurator.logger.info(TransactionMonitorConfigurator.obfuscatedStrings[32]);
        final InterceptionRule restartRequest = new InterceptionRule(this);
        AgentConfiguration.getScheduler().schedule(restartRequest, 0L, AgentTimeUnit.SECONDS);
    }
    
    @Override
    public void servicePropertyChanged(final String sectionName, final String propertyName, final String newValue) {
        final int mode = AgentFlags.mode;
        TransactionMonitorConfigurator.logger.info(TransactionMonitorConfigurator.obfuscatedStrings[36] + propertyName + TransactionMonitorConfigurator.obfuscatedStrings[37] + newValue + TransactionMonitorConfigurator.obfuscatedStrings[39] + AgentKernel.getInstance().isSuspended());
        boolean changed = false;
        if (propertyName.equals(TransactionMonitorConfigurator.obfuscatedStrings[35])) {
            final List<String> regexes = StringUtils.toList(newValue);
            final List<StringMatch> matches = new ArrayList<StringMatch>(regexes.size());
            for (final String regex : regexes) {
                matches.add(new StringMatch(StringMatchType.STARTSWITH, regex));
                if (mode != 0) {
                    break;
                }
            }
            this.interceptorConfig.setClassPrefixes(matches);
            this.refresh();
            changed = true;
        }
        if (propertyName.equals(TransactionMonitorConfigurator.obfuscatedStrings[38])) {
            final List<String> regexes = StringUtils.toList(newValue);
            final List<StringMatch> matches = new ArrayList<StringMatch>(regexes.size());
            for (final String regex : regexes) {
                matches.add(new StringMatch(StringMatchType.STARTSWITH, regex));
                if (mode != 0) {
                    break;
                }
            }
            this.interceptorConfig.setPackagePrefixes(matches);
            this.refresh();
            changed = true;
        }
        if (changed && !AgentKernel.getInstance().isSuspended()) {
            this.scheduleRetry();
        }
    }
    
    /**
     * Reads four kinds of child elements: class prefixes, package prefixes, multi-value package
     * prefixes, and rules. Match types go through StringMatchType.valueOf, which throws
     * IllegalArgumentException for an unknown name and NullPointerException when the attribute is
     * missing, aborting the whole build.
     */
    @SuppressWarnings("unchecked") TransactionConfig buildConfig(final Element configElement, final boolean enable) {
    	final int mode = AgentFlags.mode;
        final List<StringMatch> classPrefixes = new ArrayList<StringMatch>();
        final List<StringMatch> packagePrefixes = new ArrayList<StringMatch>();
        for (final Element prefixRule : com.fenvetra.ee.util.XmlUtil.getChildren(configElement, TransactionMonitorConfigurator.obfuscatedStrings[13])) {
            final Map<String, String> attributes = com.fenvetra.ee.util.XmlUtil.getAttributes(prefixRule);
            final String matchValue = attributes.get(TransactionMonitorConfigurator.obfuscatedStrings[7]);
            // The warning does not skip the element; the match is still added below.
            if (StringUtils.isEqual(matchValue, (CharSequence)"")) {
                TransactionMonitorConfigurator.logger.warn(TransactionMonitorConfigurator.obfuscatedStrings[5] + matchValue);
            }
            classPrefixes.add(new StringMatch(StringMatchType.valueOf(attributes.get(TransactionMonitorConfigurator.obfuscatedStrings[21])), matchValue));
            if (mode != 0) {
                break;
            }
        }
        for (final Element prefixRule : com.fenvetra.ee.util.XmlUtil.getChildren(configElement, TransactionMonitorConfigurator.obfuscatedStrings[14])) {
            final Map<String, String> attributes = com.fenvetra.ee.util.XmlUtil.getAttributes(prefixRule);
            packagePrefixes.add(new StringMatch(StringMatchType.valueOf(attributes.get(TransactionMonitorConfigurator.obfuscatedStrings[21])), attributes.get(TransactionMonitorConfigurator.obfuscatedStrings[7])));
            if (mode != 0) {
                break;
            }
        }
        for (final Element prefixRule : com.fenvetra.ee.util.XmlUtil.getChildren(configElement, TransactionMonitorConfigurator.obfuscatedStrings[12])) {
            final Map<String, String> attributes = com.fenvetra.ee.util.XmlUtil.getAttributes(prefixRule);
            final String[] brs = attributes.get(TransactionMonitorConfigurator.obfuscatedStrings[7]).split("");
            for (final String br : brs) {
                final String name = br.trim();
                // Entries that are blank after trimming are dropped, so stray separators add no
                // empty prefix.
                if (StringUtils.hasText(name)) {
                    packagePrefixes.add(new StringMatch(StringMatchType.valueOf(attributes.get(TransactionMonitorConfigurator.obfuscatedStrings[21])), name));
                }
                if (mode != 0) {
                    break;
                }
            }
            if (mode != 0) {
                break;
            }
        }
        // Built before the rule loop so each rule's matchers can take this config's class filter.
        final TransactionConfig config = new TransactionConfig(enable, classPrefixes, packagePrefixes);
        // Each rule element yields either two bindings or one warning containing its XML.
        for (final Element ruleElement : com.fenvetra.ee.util.XmlUtil.getChildren(configElement, TransactionMonitorConfigurator.obfuscatedStrings[17])) {
            InterceptorBinding interceptorBinding = null;
            ClassMatcher2 transactionClassMatcher = null;
            ClassMatcher2 postponedClassMatcher = null;
            final Element classMatch = com.fenvetra.ee.util.XmlUtil.getChild(ruleElement, TransactionMonitorConfigurator.obfuscatedStrings[4]);
            final Map<String, String> classMatchAttributes = com.fenvetra.ee.util.XmlUtil.getAttributes(classMatch);
            final String classType = classMatchAttributes.get(TransactionMonitorConfigurator.obfuscatedStrings[18]);
            final Element matchPath = com.fenvetra.ee.util.XmlUtil.getChild(classMatch, TransactionMonitorConfigurator.obfuscatedStrings[15]);
            final Map<String, String> matchPathAttributes = com.fenvetra.ee.util.XmlUtil.getAttributes(matchPath);
            final String pathMatchType = matchPathAttributes.get(TransactionMonitorConfigurator.obfuscatedStrings[21]);
            final String pathMatchValue = matchPathAttributes.get(TransactionMonitorConfigurator.obfuscatedStrings[7]);
            final Element postponedPath = com.fenvetra.ee.util.XmlUtil.getChild(com.fenvetra.ee.util.XmlUtil.getChild(ruleElement, TransactionMonitorConfigurator.obfuscatedStrings[23]), TransactionMonitorConfigurator.obfuscatedStrings[15]);
            final Map<String, String> postponedPathAttributes = com.fenvetra.ee.util.XmlUtil.getAttributes(postponedPath);
            final String pmt = postponedPathAttributes.get(TransactionMonitorConfigurator.obfuscatedStrings[21]);
            final String pmv = postponedPathAttributes.get(TransactionMonitorConfigurator.obfuscatedStrings[7]);
            String label = null;
            // Defaults to 4 only when the label element is absent; if it is present with an
            // unparsable level attribute, toInt gives 0, e.g. level="x" yields level 0.
            int level = 4;
            final Element labelElement = com.fenvetra.ee.util.XmlUtil.getChild(ruleElement, TransactionMonitorConfigurator.obfuscatedStrings[19]);
            if (labelElement != null) {
                level = StringUtils.toInt(labelElement.getAttribute(TransactionMonitorConfigurator.obfuscatedStrings[18]), 0);
                label = labelElement.getAttribute(TransactionMonitorConfigurator.obfuscatedStrings[11]);
            }
            String countedPrefix = null;
            int countCap = 0;
            // DOM getAttribute never returns null, so once this element exists countedPrefix is
            // non-null and a CountedLabel is always attached below.
            final Element countedLabelElement = com.fenvetra.ee.util.XmlUtil.getChild(ruleElement, TransactionMonitorConfigurator.obfuscatedStrings[9]);
            if (countedLabelElement != null) {
                countCap = StringUtils.toInt(countedLabelElement.getAttribute(TransactionMonitorConfigurator.obfuscatedStrings[18]), 0);
                countedPrefix = countedLabelElement.getAttribute(TransactionMonitorConfigurator.obfuscatedStrings[11]);
            }
            else {
                TransactionMonitorConfigurator.logger.info(TransactionMonitorConfigurator.obfuscatedStrings[3]);
            }
            final StringMatch rejectMatch = new StringMatch(StringMatchType.EQUALS, TransactionMonitorConfigurator.matchValueA);
            // All five values are required; a rule missing its class type, path type/value, or
            // postponed-path type/value is logged and skipped.
            if (classType != null && pathMatchType != null && pathMatchValue != null && pmt != null && pmv != null) {
                final StringMatch pathMatch = new StringMatch(StringMatchType.valueOf(pathMatchType), pathMatchValue);
                // Four class-type names choose a matcher family; each builds a plain matcher and a
                // postponed one that also takes rejectMatch.
                if (classType.equals(TransactionMonitorConfigurator.obfuscatedStrings[20])) {
                    transactionClassMatcher = new MethodMatcher2(pathMatch);
                    postponedClassMatcher = new MethodMatcher2(pathMatch, rejectMatch);
                }
                else if (classType.equals(TransactionMonitorConfigurator.obfuscatedStrings[8])) {
                    transactionClassMatcher = new ClassFilterChain(pathMatch);
                    postponedClassMatcher = new ClassFilterChain(pathMatch, rejectMatch);
                }
                else if (classType.equals(TransactionMonitorConfigurator.obfuscatedStrings[10])) {
                    transactionClassMatcher = new ClassMatchRule(pathMatch);
                    postponedClassMatcher = new ClassMatchRule(pathMatch, rejectMatch);
                }
                else if (classType.equals(TransactionMonitorConfigurator.obfuscatedStrings[22])) {
                    transactionClassMatcher = new ClassRule(pathMatch);
                    postponedClassMatcher = new ClassRule(pathMatch, rejectMatch);
                }
                // An unrecognised class type leaves both matchers null and falls to the warning
                // below.
                if (transactionClassMatcher != null) {
                    // Only the transaction matcher gets the method matcher from the postponed
                    // path; the postponed matcher keeps just the class and reject matches.
                    transactionClassMatcher.setMethodMatcher(PojoMatchPointConfigurer.toMethodMatcher(new StringMatch(StringMatchType.valueOf(pmt), pmv)));
                    transactionClassMatcher.setClassFilter(config.getClassFilter());
                    postponedClassMatcher.setClassFilter(config.getClassFilter());
                    final InterceptorOptions options = new InterceptorOptions();
                    options.setLabel(label);
                    options.setLevel(level);
                    options.setResolveName(true);
                    if (countedPrefix != null) {
                        final CountedLabel label2 = new CountedLabel(countCap, countedPrefix);
                        TransactionMonitorConfigurator.logger.debug(TransactionMonitorConfigurator.obfuscatedStrings[16] + label2);
                        options.setCountedLabel(label2);
                    }
                    // The postponed matcher goes to AbstractInterceptorBase and is marked
                    // exclusive; the transaction matcher goes to PojoEntryPointInterceptor. Both
                    // share the same options and the same threshold object.
                    interceptorBinding = new InterceptorBinding(postponedClassMatcher, AbstractInterceptorBase.class);
                    interceptorBinding.setThresholds(this.defaultConfigSource);
                    interceptorBinding.setExclusive();
                    interceptorBinding.setOptions(options);
                    config.addBinding(interceptorBinding);
                    interceptorBinding = new InterceptorBinding(transactionClassMatcher, PojoEntryPointInterceptor.class);
                    interceptorBinding.setOptions(options);
                    interceptorBinding.setThresholds(this.defaultConfigSource);
                    config.addBinding(interceptorBinding);
                }
                else {
                    TransactionMonitorConfigurator.logger.warn(TransactionMonitorConfigurator.obfuscatedStrings[2] + ElementUtil.toXmlString(ruleElement));
                }
            }
            else {
                TransactionMonitorConfigurator.logger.warn(TransactionMonitorConfigurator.obfuscatedStrings[6] + ElementUtil.toXmlString(ruleElement));
            }
            if (mode != 0) {
                break;
            }
        }
        return config;
    }
    
    /**
     * Commits both sessions with nothing added, secondary first; both sessions must exist, so
     * configure has to have run.
     */
    public void stop() {
        try {
            this.secondaryBciSession.begin();
            this.secondaryBciSession.commit();
            this.primaryBciSession.begin();
            this.primaryBciSession.commit();
        }
        catch (BciEngineException e) {
            e.log(TransactionMonitorConfigurator.logger, this.getClass().getSimpleName() + TransactionMonitorConfigurator.obfuscatedStrings[0]);
        }
    }
    
    /**
     * currObj must be non-null. Asks SplitValueResolver for a name using the option's level and
     * label; an empty result falls back to the simple class name.
     */
    private static String resolveTransactionName(final Object currObj, final String methodClass, final String methodName, final Object[] args, final InterceptorOptions options, final boolean appendComponent) {
    	final Class flattenedClass = currObj.getClass();
        final String currClassName = ReflectionUtil.getClassName(flattenedClass);
        final String transactionName = SplitValueResolver.resolveValue(currObj, methodClass, methodName, args, options.getLevel(), options.getLabel(), currClassName);
        if (transactionName.length() == 0) {
            final String className = flattenedClass.getName();
            // 46 is the character code of '.'; for com.shop.OrderService the cut gives
            // OrderService, while a name with no dot, or only a leading dot, is returned whole.
            final int dotIdx = className.lastIndexOf(46);
            if (dotIdx > 0 && dotIdx + 1 < className.length()) {
                return className.substring(dotIdx + 1);
            }
            return className;
        }
        else {
            // When requested, the component name from TransactionMonitorService4 is appended to a
            // non-empty resolved name; the class-name fallback never gets it.
            if (appendComponent) {
                return transactionName + "" + TransactionMonitorService4.getInstance().getComponentInfo().getComponentName();
            }
            return transactionName;
        }
    }
    
    /**
     * Always resolves without the component suffix.
     */
    public static String getTransactionName(final Object currObj, final String methodClass, final String methodName, final Object[] args, final InterceptorOptions options) {
        return resolveNameWithComponent(currObj, methodClass, methodName, args, options, false);
    }
    
    /**
     * Bindings from buildConfig set resolveName true and use SplitValueResolver; the fixed
     * bindings set it false and use the class name from CustomActivityHelper.
     */
    @Deprecated
    public static String resolveNameWithComponent(final Object currObj, final String methodClass, final String methodName, final Object[] args, final InterceptorOptions options, final boolean appendComponent) {
        if (options.isResolveName()) {
            return resolveTransactionName(currObj, methodClass, methodName, args, options, appendComponent);
        }
        return CustomActivityHelper.resolveClassNameOf(currObj);
    }
    
    /**
     * Applies even while the kernel is suspended, unlike refresh.
     */
    public void forceRefresh() {
        this.applyConfig(true);
    }

	/**
	 * Static accessor for the engine field; returns null before configure.
	 */
	static InstrumentationContext getBciEngine(final TransactionMonitorConfigurator configurator) {
		return configurator.bciEngine;
	}

	/**
	 * A one-character input is XORed with 49 here before decodeString applies its key; longer
	 * inputs pass through unchanged.
	 */
	private static char[] toXorChars(String aString){
		char[] st = aString.toCharArray();
		if (st.length == 1 ) 
			st[0] ^= (char)49;
		return st;
	}

	// XOR-decodes an entry of the string table with a five-byte repeating key
	private static String decodeString(char[] st){
		// Works in place on the array it receives, cycling the key by index modulo 5, and returns
		// an interned String.
		int length = st.length;
		char[] chars = st;	
		char xor;
		for (int j = 0;j<length;j++ ) { 
			xor = (char)49;
			switch (j % 5) { 
				case 0:
					xor = (char)65;
					break;
				case 1:
					xor = (char)28;
					break;
				case 2:
					xor = (char)13;
					break;
				case 3:
					xor = (char)110;
					break;
				default:
					xor = (char)49;
					break;
			}
			chars[j] = (char) (chars[j] ^ xor);
		}
		return (new String(chars)).intern();
	}
	static{
		matchValueA = decodeString(toXorChars(""));
		matchValueB = decodeString(toXorChars(""));
		
		obfuscatedStrings = new String[40];	
		obfuscatedStrings[0] = decodeString(toXorChars(""));
		obfuscatedStrings[1] = decodeString(toXorChars(""));
		obfuscatedStrings[2] = decodeString(toXorChars(""));
		obfuscatedStrings[3] = decodeString(toXorChars(""));
		obfuscatedStrings[4] = decodeString(toXorChars(""));
		obfuscatedStrings[5] = decodeString(toXorChars(""));
		obfuscatedStrings[6] = decodeString(toXorChars(""));
		obfuscatedStrings[7] = decodeString(toXorChars(""));
		obfuscatedStrings[8] = decodeString(toXorChars(""));
		obfuscatedStrings[9] = decodeString(toXorChars(""));
		obfuscatedStrings[10] = decodeString(toXorChars(""));
		obfuscatedStrings[11] = decodeString(toXorChars(""));
		obfuscatedStrings[12] = decodeString(toXorChars(""));
		obfuscatedStrings[13] = decodeString(toXorChars(""));
		obfuscatedStrings[14] = decodeString(toXorChars(""));
		obfuscatedStrings[15] = decodeString(toXorChars(""));
		obfuscatedStrings[16] = decodeString(toXorChars(""));
		obfuscatedStrings[17] = decodeString(toXorChars(""));
		obfuscatedStrings[18] = decodeString(toXorChars(""));
		obfuscatedStrings[19] = decodeString(toXorChars(""));
		obfuscatedStrings[20] = decodeString(toXorChars(""));
		obfuscatedStrings[21] = decodeString(toXorChars(""));
		obfuscatedStrings[22] = decodeString(toXorChars(""));
		obfuscatedStrings[23] = decodeString(toXorChars(""));
		obfuscatedStrings[24] = decodeString(toXorChars(""));
		obfuscatedStrings[25] = decodeString(toXorChars(""));
		obfuscatedStrings[26] = decodeString(toXorChars(""));
		obfuscatedStrings[27] = decodeString(toXorChars(""));
		obfuscatedStrings[28] = decodeString(toXorChars(""));
		obfuscatedStrings[29] = decodeString(toXorChars(""));
		obfuscatedStrings[30] = decodeString(toXorChars(""));
		obfuscatedStrings[31] = decodeString(toXorChars(""));
		obfuscatedStrings[32] = decodeString(toXorChars(""));
		obfuscatedStrings[33] = decodeString(toXorChars(""));
		obfuscatedStrings[34] = decodeString(toXorChars(""));
		obfuscatedStrings[35] = decodeString(toXorChars(""));
		obfuscatedStrings[36] = decodeString(toXorChars(""));
		obfuscatedStrings[37] = decodeString(toXorChars(""));
		obfuscatedStrings[38] = decodeString(toXorChars(""));
		obfuscatedStrings[39] = decodeString(toXorChars(""));
		logger = Logger.getLogger(decodeString(toXorChars("")));
	}
}
