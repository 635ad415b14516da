/*
 * Builds bytecode-instrumentation bindings that attach logger, data and error interceptors to
 * logging-related methods, and installs them through a shared InstrumentationContext. Bindings are
 * grouped into three InstrumentationSession batches, so each group can be reset and recommitted
 * without touching the others. The constructor makes the interceptor classes known to
 * InterceptorClassRegistryBoot and subscribes to one configuration property. registerInterceptors
 * fills and commits the logger batch, then adds error rules directly to the class registry.
 * reloadTransactionRules rebuilds the data batch from the enabled flag that servicePropertyChanged
 * maintains, and registerCustomLoggers rebuilds the custom batch from controller-supplied
 * definitions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.boot.BootContext;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.collections.CollectionFormatter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ErrorLoggerConfigurator implements ServicePropertyListener {

    /**
     * These constants are computed once at class initialization through the two static helpers at
     * the bottom of the class; none of these initializers reads the strings array, which is
     * assigned later in textual order.
     */
    private static final Logger logger = Logger.getLogger(unscrambleToString(scrambleToChars("")));
    private static final String primaryMatchValue = unscrambleToString(scrambleToChars(""));
    private static final String secondaryMatchValue =
        unscrambleToString(scrambleToChars(""));
    public static final String targetClassName = unscrambleToString(scrambleToChars(""));
    public static final String alternateClassName =
        unscrambleToString(scrambleToChars(""));
    public static final String exceptionMatchValue =
        unscrambleToString(scrambleToChars(""));
    public static final String methodNameValue =
        unscrambleToString(scrambleToChars(""));
    private static final String handlerNameValue =
        unscrambleToString(scrambleToChars(""));
    private static final String prefixName = unscrambleToString(scrambleToChars(""));
    private static final String interfaceName =
        unscrambleToString(scrambleToChars(""));
    private static final String lookupClassName =
        unscrambleToString(scrambleToChars(""));
    private static final String lookupKey = unscrambleToString(scrambleToChars(""));
    private static final String methodMatchValue =
        unscrambleToString(scrambleToChars(""));
    private static final String nameMarker =
        unscrambleToString(scrambleToChars(""));
    public static final String suffixName = unscrambleToString(scrambleToChars(""));
    public static final String loggerTypeName = unscrambleToString(scrambleToChars(""));
    /**
     * All three sessions wrap this one context; registerErrorRules also writes to its class
     * registry directly, outside any session.
     */
    private final InstrumentationContext interceptorRegistry;
    /**
     * Holds only the rules from registerCustomLoggers; it is reset at the start of each call, so
     * each call replaces the previous custom set.
     */
    private final InstrumentationSession customRules;
    /**
     * Holds the bindings added by registerHandlerRules, addMatchRules and
     * registerMethodMatchRules; only registerInterceptors commits it.
     */
    private final InstrumentationSession loggerRules;
    /**
     * Rebuilt by reloadTransactionRules; it is empty after a reload while enabled is false.
     */
    private final InstrumentationSession dataRules;
    /**
     * Starts true and is changed only by servicePropertyChanged; reloadTransactionRules reads it
     * to decide whether to add any data bindings.
     */
    private boolean enabled;
    /**
     * Consulted in servicePropertyChanged to find out whether the agent is still in premain.
     */
    private final BootContext bootContext;

    public ErrorLoggerConfigurator(InstrumentationContext registry, IConfigManager configManager) {
        boolean guard = AgentFlags.flowGuard;
        this.bootContext = JavaAgentBootExtension.getInstance();
        this.interceptorRegistry = registry;
        // Three sessions share one logger and one context but keep separate binding lists, so a
        // reset of one leaves the others' bindings in place.
        this.customRules = new InstrumentationSession(logger, this.interceptorRegistry);
        this.loggerRules = new InstrumentationSession(logger, this.interceptorRegistry);
        this.dataRules = new InstrumentationSession(logger, this.interceptorRegistry);
        this.enabled = true;

        // Each class is bound under its own fully qualified name, which is the key the binding
        // registry receives.
        InterceptorClassRegistryBoot.bindClass(Log4j2LoggerMessageInterceptor.class.getName(),
            Log4j2LoggerMessageInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Log4j2LoggerInterceptor.class.getName(),
            Log4j2LoggerInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ReturnInterceptor.class.getName(),
            ReturnInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Slf4jLoggerExceptionInterceptor.class.getName(),
            Slf4jLoggerExceptionInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ReturnHandler.class.getName(),
            ReturnHandler.class);
        InterceptorClassRegistryBoot.bindClass(DataInterceptor.class.getName(),
            DataInterceptor.class);

        // Registration comes after every field is assigned, so a callback into
        // servicePropertyChanged sees a fully set up object; the property name strings[11] is the
        // same one servicePropertyChanged tests.
        configManager.registerConfigPropertyChangeListener(strings[10],
            new String[]{strings[11]}, this);
        if (AgentFlags.flowToggle) AgentFlags.flowGuard = !guard;
    }

    /**
     * Resetting first keeps repeated calls from stacking bindings. The batch then gets 4 + 4 from
     * the two addMatchRules calls, 4 from registerHandlerRules and 24 from
     * registerMethodMatchRules, 36 in all, committed together. A failed commit is logged rather
     * than thrown, so registerErrorRules still runs; its rules go to the class registry and are
     * not cleared by loggerRules.reset().
     */
    public void registerInterceptors() {
        loggerRules.reset();
        addMatchRules(new StringMatch(StringMatchType.EQUALS, primaryMatchValue),
            Log4jLoggerInterceptor.class,
            Log4jLoggerMessageInterceptor.class);
        addMatchRules(new StringMatch(StringMatchType.EQUALS, secondaryMatchValue),
            CommonsLog4jLoggerInterceptor.class,
            Log4jLoggerMessageInterceptor.class);
        registerHandlerRules();
        registerMethodMatchRules();
        try {
            loggerRules.commit();
        } catch (BciEngineException e) {
            e.log(logger, this.getClass().getSimpleName() + strings[12]);
        }
        registerErrorRules();
    }

    /**
     * Adds four bindings to loggerRules for classes matched by handlerNameValue, all on method
     * targetClassName. Two signatures end in strings[2] and go to Slf4jLoggerExceptionInterceptor;
     * the other two lack it and go to ReturnInterceptor. Within each pair one signature has the
     * extra leading prefixName parameter. Nothing is committed here; the caller's commit installs
     * them.
     */
    private void registerHandlerRules() {
        MethodSignature methodSignature;
        ClassFilterChain matcher;
        InterceptorBinding binding;
        methodSignature = new MethodSignature(targetClassName, new String[]{strings[8], strings[2]});
        matcher = new ClassFilterChain(handlerNameValue, methodSignature);
        binding = new InterceptorBinding(matcher, Slf4jLoggerExceptionInterceptor.class);
        loggerRules.addBinding(binding);
        methodSignature = new MethodSignature(targetClassName, new String[]{prefixName, strings[8], strings[2]});
        matcher = new ClassFilterChain(handlerNameValue, methodSignature);
        binding = new InterceptorBinding(matcher, Slf4jLoggerExceptionInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(targetClassName, new String[]{strings[8]});
        matcher = new ClassFilterChain(handlerNameValue, methodSignature);
        binding = new InterceptorBinding(matcher, ReturnInterceptor.class);
        loggerRules.addBinding(binding);
        methodSignature = new MethodSignature(targetClassName, new String[]{prefixName, strings[8]});
        matcher = new ClassFilterChain(handlerNameValue, methodSignature);
        binding = new InterceptorBinding(matcher, ReturnInterceptor.class);
        loggerRules.addBinding(binding);
    }

    /**
     * The reset happens before the enabled check, so when enabled is false an empty session is
     * committed and any earlier data bindings are dropped. When enabled, six DataInterceptor
     * signatures are added: (strings[8], strings[1]), (strings[8], strings[1], strings[1]) and
     * (strings[8], strings[19]), each with and without a leading prefixName. One ReturnHandler
     * binding on lookupClassName is also added. All of them use the interfaceName matcher.
     */
    public void reloadTransactionRules() {
        dataRules.reset();
        if (this.enabled) {
            MethodSignature methodSignature;
            MethodMatcher2 matcher;
            InterceptorBinding binding;
            methodSignature = new MethodSignature(targetClassName,
                new String[]{strings[8], strings[1]});
            matcher = new MethodMatcher2(interfaceName, methodSignature);
            binding = new InterceptorBinding(matcher, DataInterceptor.class);
            dataRules.addBinding(binding);

            methodSignature = new MethodSignature(targetClassName,
                new String[]{strings[8], strings[1], strings[1]});
            matcher = new MethodMatcher2(interfaceName, methodSignature);
            binding = new InterceptorBinding(matcher, DataInterceptor.class);
            dataRules.addBinding(binding);

            methodSignature = new MethodSignature(targetClassName,
                new String[]{strings[8], strings[19]});
            matcher = new MethodMatcher2(interfaceName, methodSignature);
            binding = new InterceptorBinding(matcher, DataInterceptor.class);
            dataRules.addBinding(binding);

            methodSignature = new MethodSignature(targetClassName,
                new String[]{prefixName, strings[8], strings[1]});
            matcher = new MethodMatcher2(interfaceName, methodSignature);
            binding = new InterceptorBinding(matcher, DataInterceptor.class);
            dataRules.addBinding(binding);

            methodSignature = new MethodSignature(targetClassName,
                new String[]{prefixName, strings[8], strings[1], strings[1]});
            matcher = new MethodMatcher2(interfaceName, methodSignature);
            binding = new InterceptorBinding(matcher, DataInterceptor.class);
            dataRules.addBinding(binding);

            methodSignature = new MethodSignature(targetClassName,
                new String[]{prefixName, strings[8], strings[19]});
            matcher = new MethodMatcher2(interfaceName, methodSignature);
            binding = new InterceptorBinding(matcher, DataInterceptor.class);
            dataRules.addBinding(binding);

            methodSignature = new MethodSignature(lookupClassName,
                new String[]{lookupKey});
            matcher = new MethodMatcher2(interfaceName, methodSignature);
            binding = new InterceptorBinding(matcher, ReturnHandler.class);
            dataRules.addBinding(binding);
        }
        // Commit failures are logged and swallowed, so a property change that triggers this reload
        // never throws to the config manager.
        try {
            dataRules.commit();
        } catch (BciEngineException e) {
            e.log(logger, this.getClass().getSimpleName() + strings[18]);
        }
    }

    /**
     * Adds a class matcher and an ErrorDetectionInterceptor binding, both keyed on an exact match
     * of exceptionMatchValue. They go straight into the class registry, not a session, so no reset
     * or commit here removes or reinstalls them. It uses the same three-argument MethodSignature
     * form as addMatchRules.
     */
    private void registerErrorRules() {
        StringMatch matcher = new StringMatch(StringMatchType.EQUALS, exceptionMatchValue);
        MethodSignature methodSignature = new MethodSignature(methodNameValue, strings[0],
            new String[]{strings[9]});
        MethodMatcher2 methodMatcher = new MethodMatcher2(matcher, methodSignature);
        InterceptorBinding binding = new InterceptorBinding(methodMatcher, ErrorDetectionInterceptor.class);
        interceptorRegistry.getClassRegistry().addClassMatcher(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, exceptionMatchValue)));
        interceptorRegistry.getClassRegistry().addBinding(binding);
    }

    /**
     * defs must be non-null, because the for-each loop dereferences it and only BciEngineException
     * is caught. An empty array commits an empty session, which removes all previously registered
     * custom rules. Each definition is first rewritten by prepareDefinition, then turned into one
     * MethodMatchRule that CustomLoggerInterceptor handles.
     */
    public void registerCustomLoggers(CustomLoggerDefinition[] defs) {
        boolean guard = AgentFlags.flowGuard;
        try {
            customRules.reset();
            logger.info(strings[16] + CollectionFormatter.format(defs));
            for (CustomLoggerDefinition definition : defs) {
                // This must run before the parameter types are read below, because it may replace
                // them with the stripped type names.
                prepareDefinition(definition);
                POJOMethodDefinition methodDef = definition.getDefinition();
                String[] params = methodDef.getMethodParameterTypes();
                // The index selects which parameter holds the exception. Example: with two
                // parameter types, indices 0 and 1 pass, while 2 or -1 logs a warning and the
                // definition is skipped.
                int exceptionIndex = definition.getMethodParamExceptionIndex();
                if (exceptionIndex < 0 || exceptionIndex >= params.length) {
                    logger.warn(strings[17] + exceptionIndex + strings[13] +
                        params.length + strings[14] + definition);
                    if (!guard) continue;
                }
                // Each rule gets its own gatherer built from its definition, so definitions do not
                // share gatherer state.
                CustomLoggerDataGatherer dataGatherer = new CustomLoggerDataGatherer(definition);

                // Matching uses the definition's match type, class name, method name and the
                // possibly rewritten parameter list.
                MethodMatchRule methodMatchRule =
                    new MethodMatchRule(methodDef.getMatchType(),
                        methodDef.getClassName(), methodDef.getMethodName(),
                        Arrays.asList(params), CustomLoggerInterceptor.class);
                methodMatchRule.setDataGatherer(dataGatherer);
                customRules.addMatchRule(methodMatchRule);
                if (guard) break;
            }

            customRules.commit();
        } catch (BciEngineException e) {
            e.log(logger, this.getClass().getSimpleName() + strings[15]);
        }
    }

    /**
     * Rewrites a definition in place: a parameter entry of the form type, match-kind, match-value
     * (split on strings[4]) becomes just its type, plus a match condition on that argument. A
     * definition that already has match conditions is warned about and left alone, which also
     * keeps a second pass from reprocessing a definition already rewritten.
     */
    private void prepareDefinition(CustomLoggerDefinition definition) {
        boolean guard = AgentFlags.flowGuard;
        POJOMethodDefinition methodDef = definition.getDefinition();
        if (methodDef.getMatchConditions() != null && methodDef.getMatchConditions().length > 0) {
            logger.warn(strings[5]);
            if (!guard) return;
        }

        String[] params = methodDef.getMethodParameterTypes();
        // Null or empty parameter lists need no rewriting and leave the definition unchanged.
        if (params != null && params.length > 0) {
            String[] newParams = new String[params.length];
            List<MethodInvocationDataMatchCondition> matchConditions = null;

            String[] components;
            for (int i = 0; i < params.length; i++) {
                // String.split treats strings[4] as a regular expression, and trailing empty
                // pieces are dropped, which affects the component count tested below.
                components = params[i].split(strings[4]);
                // Example: an entry at position 1 that splits into three parts gives newParams[1]
                // = first part, and a condition that gathers argument 1 and compares it with a
                // StringMatch built from parts two and three.
                if (components.length == 3) {
                    newParams[i] = components[0];
                    // The list is created lazily, so it stays null when no entry carries a
                    // condition, and the test after the loop uses that.
                    if (matchConditions == null) {
                        matchConditions = new ArrayList<MethodInvocationDataMatchCondition>();
                    }
                    MethodInvocationDataMatchCondition condition = new MethodInvocationDataMatchCondition();
                    MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
                    config.setGathererType(strings[6]);
                    config.setPosition(i);
                    // The cast fixes which constructor overload the null second argument selects.
                    config.setObjectDataTransformer(new ObjectDataTransformer(strings[7], (String[]) null));
                    condition.setMethodDataGathererConfig(config);
                    condition.setMatch(new StringMatch(components[1], components[2]));
                    matchConditions.add(condition);
                } else if (components.length == 1) {
                    // A plain type name with no separator passes through unchanged.
                    newParams[i] = params[i];
                } else {
                    // Entries with two parts, or more than three, are only logged; their slot in
                    // newParams stays null.
                    logger.error(strings[3] + params[i]);
                }
                if (guard) break;
            }
            // The definition is changed only if at least one condition was built; otherwise its
            // original parameter types are kept, including any entries reported as malformed.
            if (matchConditions != null) {
                methodDef.setMatchConditions(matchConditions.toArray(new MethodInvocationDataMatchCondition[0]));
                methodDef.setMethodParameterTypes(newParams);
            }
        }
    }

    /**
     * Adds four loggerRules bindings for classes matched by match, two on targetClassName and two
     * on alternateClassName. The two-parameter signature (strings[1], strings[2]) goes to
     * binding1InterceptorType and the one-parameter signature (strings[1]) to
     * binding2InterceptorType. The separate type bounds keep each interceptor family on its own
     * signature shape.
     */
    private void addMatchRules(StringMatch match,
                               Class<? extends AbstractLoggerInterceptor> binding1InterceptorType,
                               Class<? extends AbstractLoggerInterceptor2> binding2InterceptorType) {
        MethodSignature methodSignature = new MethodSignature(targetClassName, strings[0],
            new String[]{strings[1], strings[2]});
        MethodMatcher methodMatcher = new MethodMatcher2(match, methodSignature);
        InterceptorBinding binding = new InterceptorBinding(methodMatcher, binding1InterceptorType);
        loggerRules.addBinding(binding);
        methodSignature = new MethodSignature(alternateClassName, strings[0],
            new String[]{strings[1], strings[2]});
        methodMatcher = new MethodMatcher2(match, methodSignature);
        binding = new InterceptorBinding(methodMatcher, binding1InterceptorType);
        loggerRules.addBinding(binding);
        methodSignature = new MethodSignature(targetClassName, strings[0],
            new String[]{strings[1]});
        methodMatcher = new MethodMatcher2(match, methodSignature);
        binding = new InterceptorBinding(methodMatcher, binding2InterceptorType);
        loggerRules.addBinding(binding);
        methodSignature = new MethodSignature(alternateClassName, strings[0],
            new String[]{strings[1]});
        methodMatcher = new MethodMatcher2(match, methodSignature);
        binding = new InterceptorBinding(methodMatcher, binding2InterceptorType);
        loggerRules.addBinding(binding);
    }

    /**
     * Adds 24 loggerRules bindings for classes matched by methodMatchValue: the same twelve
     * signatures on targetClassName and then on alternateClassName. Six parameter lists are built
     * from nameMarker, suffixName, strings[1] and strings[8] and go to
     * Log4j2LoggerMessageInterceptor. The same six with strings[2] appended go to
     * Log4j2LoggerInterceptor. It does not commit, so the bindings take effect only when
     * registerInterceptors commits loggerRules.
     */
    public void registerMethodMatchRules() {
        boolean guard = AgentFlags.flowGuard;
        ClassFilterChain methodMatcher;
        InterceptorBinding binding;
        MethodSignature methodSignature;
        methodSignature = new MethodSignature(targetClassName, new String[]{nameMarker, suffixName});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerMessageInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(targetClassName, new String[]{nameMarker, strings[1]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerMessageInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(targetClassName, new String[]{nameMarker, strings[8]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerMessageInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(targetClassName, new String[]{suffixName});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerMessageInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(targetClassName, new String[]{strings[1]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerMessageInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(targetClassName, new String[]{strings[8]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerMessageInterceptor.class);
        loggerRules.addBinding(binding);
        // From here on the lists end in strings[2], which routes them to Log4j2LoggerInterceptor
        // rather than the message interceptor.
        methodSignature = new MethodSignature(targetClassName, new String[]{nameMarker, suffixName,
            strings[2]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(targetClassName, new String[]{nameMarker, strings[1],
            strings[2]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(targetClassName, new String[]{nameMarker, strings[8],
            strings[2]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(targetClassName, new String[]{suffixName, strings[2]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(targetClassName, new String[]{strings[1],
            strings[2]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(targetClassName, new String[]{strings[8],
            strings[2]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerInterceptor.class);
        loggerRules.addBinding(binding);

        // The alternateClassName block repeats the twelve targetClassName signatures in the same
        // order with the same interceptor split.
        methodSignature = new MethodSignature(alternateClassName, new String[]{nameMarker,
            suffixName});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerMessageInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(alternateClassName, new String[]{nameMarker,
            strings[1]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerMessageInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(alternateClassName, new String[]{nameMarker,
            strings[8]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerMessageInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(alternateClassName, new String[]{suffixName});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerMessageInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(alternateClassName, new String[]{strings[1]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerMessageInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(alternateClassName, new String[]{strings[8]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerMessageInterceptor.class);
        loggerRules.addBinding(binding);
        methodSignature = new MethodSignature(alternateClassName, new String[]{nameMarker, suffixName,
            strings[2]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(alternateClassName, new String[]{nameMarker,
            strings[1], strings[2]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(alternateClassName, new String[]{nameMarker,
            strings[8], strings[2]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(alternateClassName, new String[]{suffixName,
            strings[2]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(alternateClassName, new String[]{strings[1],
            strings[2]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerInterceptor.class);
        loggerRules.addBinding(binding);

        methodSignature = new MethodSignature(alternateClassName, new String[]{strings[8],
            strings[2]});
        methodMatcher = new ClassFilterChain(methodMatchValue, methodSignature);
        binding = new InterceptorBinding(methodMatcher, Log4j2LoggerInterceptor.class);
        loggerRules.addBinding(binding);
        if (guard) AgentFlags.flowToggle = !AgentFlags.flowToggle;
    }

    /**
     * Only the property registered in the constructor is handled; any other name falls through and
     * does nothing.
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        if (strings[11].equals(propertyName)) {
            // The current flag is passed as StringUtils.parseBoolean's second argument alongside
            // the new text.
            boolean propVal = StringUtils.parseBoolean(propertyValue, this.enabled);
            // Reloading only on a real change avoids needless reset-and-commit cycles when the
            // same value is sent again.
            if (propVal != this.enabled) {
                this.enabled = propVal;
                // During premain only the flag is stored; the next reloadTransactionRules call
                // picks it up.
                if (!this.bootContext.isInPreMain()) {
                    reloadTransactionRules();
                }
            }
            return;
        }
    }

    // First decoding step for the encoded string constants
    private static char[] scrambleToChars(String string) {
        char[] chars = string.toCharArray();
        // Only single-character inputs get this extra XOR before the repeating key in
        // unscrambleToString is applied.
        if (chars.length == 1) {
            chars[0] ^= 0x2e;
        }
        return chars;
    }

    // XORs each character with a repeating five-value key and interns the result
    private static String unscrambleToString(char[] string) {
        for (int i = 0, length = string.length; i < length; i++) {
            char orgChar = string[i];
            // The key position depends only on the character index modulo 5, so the same input
            // always yields the same output.
            switch (i % 5) {
                case 0: {
                    orgChar ^= 116;
                    break;
                }
                case 1: {
                    orgChar ^= 57;
                    break;
                }
                case 2: {
                    orgChar ^= 90;
                    break;
                }
                case 3: {
                    orgChar ^= 92;
                    break;
                }
                default: {
                    orgChar ^= 46;
                }
            }
            string[i] = orgChar;
        }
        // Interning makes equal constants share one String instance; comparisons such as the one
        // in servicePropertyChanged still use equals.
        return new String(string).intern();
    }

    /**
     * Declared last, so it is assigned after every static field above; those initializers call
     * only the helper methods and never read this array, and instance code reads it only after
     * class initialization completes.
     */
    private static final String[] strings = {unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars(""))
    };
}
