/*
 * Keeps the agent's end-user-monitoring instrumentation in step with configuration. initialize
 * stores the instrumentation context, binds four interceptor instances and registers fixed method
 * bindings. After that, each apply or set method rebuilds one InstrumentationSession in the same
 * way: ensureQueues creates the session if needed, then the method resets it, adds bindings built
 * from built-in definitions or controller rules, and commits it through flushQueue. Boot,
 * injection, filter and parser rules live in separate sessions, so replacing one set leaves the
 * others in place. A static map, filled once at class load, keys extra bindings by entry-point
 * flag name for applyClassFilter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatcherFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInstrumenter;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletConstants;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.EUMInjectionRule;
import com.fenvetra.ee.controller.api.dto.EUMParserRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers the EUM interceptors and applies the configured EUM injection, parser and filter rules.
 */
public class EumRuleManager implements ServicePropertyListener, ConfigListener
{
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    /**
     * Shared by every instance, written only by the static initializer and read by
     * applyClassFilter through flag names.
     */
    private static final Map<String, List<InterceptorBinding>> interceptorsByTarget = new HashMap<String, List<InterceptorBinding>>();
    /**
     * Set in initialize before registerInterceptors runs, because registerInterceptor dereferences
     * it.
     */
    private InstrumentationContext registry;

    /**
     * Each session below stays null until ensureQueues creates it, and each is reset and committed
     * as a unit by its own method.
     */
    private InstrumentationSession methodRules;

    private InstrumentationSession injectionRules;

    private InstrumentationSession filterRules;

    private InstrumentationSession parserRules;

    private InstrumentationSession bootRules;
    /**
     * Java runs static initializers in textual order, so this array, which sits above the static
     * block, is filled before that block reads indexes 23 to 28.
     */
    private static final String[] names = {decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars(""))};

    public EumRuleManager()
    {
    }

    static
    {
        List<InterceptorBinding> list = new ArrayList<InterceptorBinding>();
        // One binding for EumVelocityAttributeInterceptor, with a method signature of four
        // parameter types in which the first two are the same name, filed under a single flag key.
        list.add(new InterceptorBinding(new MethodMatcher2(names[24], new MethodSignature(names[27], names[28], new String[]{names[25], names[25], names[23], names[26]})), EumVelocityAttributeInterceptor.class));
        interceptorsByTarget.put(decodeString(toXorChars("")), list);
    }

    public void onPrepare(ConfigData configData)
    {
    }

    public void onConfigure(ConfigData configData, IConfigManager configManager)
    {
        // Configuration is the only work done here, because onPrepare is empty.
        EumConfigService.registerListeners(configManager, this);
    }

    public void initialize(InstrumentationContext registry, SnapshotService2 snapshotService)
    {
        this.registry = registry;

        // Binds one instance of each of the four interceptor classes that registerInterceptors and
        // the build methods then refer to by type.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new EumVelocityAttributeInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new EumJspServiceInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServletEUMContextInitInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new GrailsAttributeBindInterceptor());
        registerInterceptors();
    }

    public void applyAllRules()
    {
        // applyAllRules and applyBaseRules both reset the boot session. applyAllRules then adds
        // the default service rule before committing, while applyBaseRules commits with nothing
        // added after the reset.
        ensureQueues();
        BaseInstrumenter.reset(bootRules);
        applyDefaultRules();
        flushQueue(bootRules);
    }

    public void applyBaseRules()
    {
        ensureQueues();
        BaseInstrumenter.reset(bootRules);
        flushQueue(bootRules);
    }

    private void addRule(InterceptorBinding rule)
    {bootRules.add(rule);}

    /**
     * Registers seven method bindings: ServletEUMContextInitInterceptor three times,
     * EumJspServiceInterceptor once, and GrailsAttributeBindInterceptor three times on one class
     * for three methods.
     */
    private void registerInterceptors()
    {
        registerInterceptor(names[17], names[13], ServletEUMContextInitInterceptor.class);
        registerInterceptor(names[18], names[13], ServletEUMContextInitInterceptor.class);

        registerInterceptor(names[9], names[11], EumJspServiceInterceptor.class);
        registerInterceptor(names[16], names[19], ServletEUMContextInitInterceptor.class);

        registerInterceptor(names[15], names[12], GrailsAttributeBindInterceptor.class);
        registerInterceptor(names[15], names[10], GrailsAttributeBindInterceptor.class);
        registerInterceptor(names[15], names[14], GrailsAttributeBindInterceptor.class);
    }

    private void registerInterceptor(String interceptorClass, String classMethod, Class<? extends AbstractInterceptor> interceptor)
    {
        // The first parameter becomes the one-element class list and the second becomes the method
        // name, the reverse of the order in which they are passed.
        ClassMatcher2 matcher = new MethodMatcher2(classMethod, new String[]{interceptorClass});
        InterceptorBinding entry = new InterceptorBinding(matcher, interceptor);
        // Goes to the context's interceptor registry rather than into one of the sessions.
        registry.getInterceptorRegistry().register(entry);
    }

    private void applyDefaultRules()
    {
        addRule(buildServiceRule());
    }

    /**
     * The three build methods share one shape: an inherits-from matcher, one method with an
     * argument captured at index 0, and ServletEUMContextInitInterceptor as the interceptor.
     * buildServiceRule and buildFilterRule use the same matcher but differ in method signature and
     * argument name, while buildHttpRule pairs the service method and argument with a filtered
     * matcher built from ServletConstants.MATCH_OPTIONS.
     */
    public static MetricRequest buildServiceRule()
    {
        MetricAggregator aggregator = new MetricAggregator();

        aggregator.setMatcher(MatcherFactory.createMatcher(POJOMatchType.INHERITS_FROM_CLASS, names[4], names[5], logger));
        aggregator.addMethod(names[2], names[3]);
        aggregator.addArgument(names[0], names[2], 0);
        aggregator.setInterceptor(ServletEUMContextInitInterceptor.class);
        return aggregator.build();
    }

    public static MetricRequest buildFilterRule()
    {
        MetricAggregator aggregator;
        aggregator = new MetricAggregator();

        aggregator.setMatcher(MatcherFactory.createMatcher(POJOMatchType.INHERITS_FROM_CLASS, names[4], names[5], logger));
        aggregator.addMethod(names[2], names[21]);
        aggregator.addArgument(names[20], names[2], 0);
        aggregator.setInterceptor(ServletEUMContextInitInterceptor.class);

        return aggregator.build();
    }

    public static MetricRequest buildHttpRule()
    {
        MetricAggregator aggregator = new MetricAggregator();

        aggregator.setMatcher(MatcherFactory.createFilteredMatcher(POJOMatchType.INHERITS_FROM_CLASS, names[1], ServletConstants.MATCH_OPTIONS));
        aggregator.addMethod(names[2], names[3]);
        aggregator.addArgument(names[0], names[2], 0);
        aggregator.setInterceptor(ServletEUMContextInitInterceptor.class);
        return aggregator.build();
    }

    @Override
    public void onRestRequest(RestRequest restRequest)
    {

    }

    @Override
    public void onRestRequestEnd(RestRequest restRequest)
    {

    }

    @Override
    public void servicePropertyChanged(String s, String s1, String s2)
    {

    }

    /**
     * Replaces the whole injection rule set: the session is reset, enabled rules become bindings
     * and are added, and the session is committed. A null array, or one with no enabled rules,
     * commits an empty set.
     */
    public void setInjectionRules(EUMInjectionRule[] rules)
    {
        int fastPass = AgentFlags.flagDd;
        ensureQueues();
        if (logger.isDebugEnabled())
        {
            logger.debug(names[8] + StringUtils.arrayToString(rules));
        }
        BaseInstrumenter.reset(injectionRules);

        if (rules != null)
        {
            for (EUMInjectionRule rule : rules)
            {
                if (rule.isEnabled())
                {
                    InterceptorBinding interceptorBinding = buildInjectionRule(rule);
                    injectionRules.add(interceptorBinding);
                }
                if (fastPass != 0) break;
            }

        }

        flushQueue(injectionRules);
    }

    /**
     * Creates each missing session from the transaction monitor's instrumentation engine and keeps
     * any that already exist, so calling it before every rebuild does not discard earlier
     * sessions.
     */
    private void ensureQueues()
    {
        if (injectionRules == null)
        {
            injectionRules = new InstrumentationSession(logger, TransactionMonitorService4.getInstance().getInstrumentationEngine());
        }
        if (methodRules == null)
        {
            methodRules = new InstrumentationSession(logger, TransactionMonitorService4.getInstance().getInstrumentationEngine());
        }

        if (filterRules == null)
        {
            filterRules = new InstrumentationSession(logger, TransactionMonitorService4.getInstance().getInstrumentationEngine());
        }

        if (parserRules == null)
        {
            parserRules = new InstrumentationSession(logger, TransactionMonitorService4.getInstance().getInstrumentationEngine());
        }

        if (bootRules == null)
        {
            bootRules = new InstrumentationSession(logger, TransactionMonitorService4.getInstance().getInstrumentationEngine());
        }

    }

    private InterceptorBinding buildInjectionRule(EUMInjectionRule rule)
    {
        int fastPass = AgentFlags.flagDd;
        Class<? extends AbstractInterceptor> instrumentationMethodClass;
        if (rule.isExecuteOnMethodBegin())
        {
            // On method begin, header rules get EumHeaderPreInterceptor and other rules get
            // EumPreInjectionInterceptor.
            instrumentationMethodClass = rule.isInjectHeader() ? EumHeaderPreInterceptor.class : EumPreInjectionInterceptor.class;
            if (fastPass != 0) instrumentationMethodClass =  rule.isInjectHeader() ? EumHeaderPostInterceptor.class : EumPostInjectionInterceptor.class;
        } else
        {
            // On method end, header rules get EumHeaderPostInterceptor and other rules get
            // EumPostInjectionInterceptor.
            instrumentationMethodClass = rule.isInjectHeader() ? EumHeaderPostInterceptor.class : EumPostInjectionInterceptor.class;
        }

        POJOMethodDefinition pmd = rule.getInstrumentationMethod();
        // The configured method name is matched exactly with EQUALS, not as a pattern.
        StringMatch sm = new StringMatch(StringMatchType.EQUALS, pmd.getMethodName());
        ClassMatcher2 cm = null;

        // Maps the match type to a matcher over the rule's class name: ALL_CLASSES to
        // MethodMatcher2, INHERITS_FROM_CLASS to ClassFilterChain, ANNOTATION_ON_METHOD to
        // ClassMatchRule and ANNOTATION_ON_CLASS to ClassRule. Any other type leaves the matcher
        // null.
        switch (pmd.getMatchType())
        {
            case ALL_CLASSES:
                cm = new MethodMatcher2(pmd.getClassName(), sm);
                if (fastPass == 0) break;
            case INHERITS_FROM_CLASS:
                cm = new ClassFilterChain(pmd.getClassName(), sm);
                if (fastPass == 0) break;
            case ANNOTATION_ON_METHOD:
                cm = new ClassMatchRule(pmd.getClassName(), sm);
                if (fastPass == 0) break;
            case ANNOTATION_ON_CLASS:
                cm = new ClassRule(pmd.getClassName(), sm);
                if (fastPass == 0) break;
            default:
                cm = null;
        }

        InterceptorBinding entry = new InterceptorBinding(cm, instrumentationMethodClass);
        // Attaches the controller rule to the binding as its options, wrapped in an
        // InjectionRuleAction.
        entry.setOptions(new InjectionRuleAction(rule));
        return entry;
    }

    public void applyClassFilter(EntryPointFlags tag)
    {
        int includes = AgentFlags.flagDd;
        ensureQueues();
        BaseInstrumenter.reset(filterRules);

        // Walks every known flag name. Each flag that is enabled on tag and has an entry in the
        // static map is logged and its bindings are added; enabled flags without an entry add
        // nothing. Since the map holds a single key, at most one flag contributes.
        for (String key : EntryPointFlags.allFlagNames)
        {
            if (tag.isFlagEnabled(key))
            {
                List<InterceptorBinding> baseNetworkInterceptors = interceptorsByTarget.get(key);
                if (baseNetworkInterceptors != null)
                {
                    logger.info(names[7] + key);
                    for (InterceptorBinding baseNetworkInterceptor : baseNetworkInterceptors)
                    {
                        filterRules.add(baseNetworkInterceptor);
                        if (includes != 0) break;
                    }
                }
            }
            if (includes != 0) break;
        }


        flushQueue(filterRules);
    }

    /**
     * The parameter shadows the field, so the session is reached as this.parserRules.
     */
    public void setParserRules(EUMParserRule[] parserRules)
    {
        int itr = AgentFlags.flagDd;
        if (logger.isDebugEnabled())
        {
            logger.debug(names[6] + StringUtils.arrayToString(parserRules));
        }
        ensureQueues();
        BaseInstrumenter.reset(this.parserRules);
        if (parserRules != null)
        {
            // Unlike injection rules, parser rules have no enabled check: each one is converted by
            // InjectionRule.fromParserRule and createInterceptor. A null array commits an empty
            // set.
            for (int i = 0; i < parserRules.length; i++)
            {
                InjectionRule agg = InjectionRule.fromParserRule(parserRules[i]);
                InterceptorBinding r = agg.createInterceptor();
                this.parserRules.add(r);
                if (itr != 0) break;
            }

        }

        flushQueue(this.parserRules);
    }

    private static void flushQueue(InstrumentationSession queue)
    {
        try
        {
            // A BciEngineException from the commit is logged with this class's simple name as
            // context and is not rethrown, so the calling setter returns normally. Other
            // exceptions still propagate.
            queue.commit();
        } catch (BciEngineException ex)
        {
            ex.log(logger, EumRuleManager.class.getSimpleName() + names[22]);
        }
    }

    private static char[] toXorChars(String string)
    {
        // Only a one-character string is changed here, XORed with 29 and then again with 41 at
        // index 0 in decodeString.
        char[] chars = string.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (chars[0] ^ 29);
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        // Keys cycle 41, 124, 61, 43, 29 by index modulo 5: index 4 takes 29, and index 5 wraps
        // back to 41. The result is interned.
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
