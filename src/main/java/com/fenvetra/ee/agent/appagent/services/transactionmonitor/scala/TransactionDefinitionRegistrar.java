/*
 * Installs the Scala and Akka instrumentation: it binds method matchers to interceptor classes in
 * an InterceptorRegistry and then installs two match-definition sets. The constructor builds a
 * CallMapFactory and binds its interceptors, creates two MatchDefinitionInstallers over
 * ExitCallDefinitions and SecondaryMatchDefinitions, and creates the registry. start() then works
 * in a fixed order: it adds the exit-call class matchers, registers the core bindings between
 * CacheCollection's early and late hooks, adds the optional Play Java rule, registers the call-map
 * tracker, and installs both definition sets last. Every matcher argument comes from the static
 * encodedStrings table by index.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchDefinitionInstaller;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.DefinitionMatchContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Registers Scala transaction definitions and interceptors.
 */
public class TransactionDefinitionRegistrar {

    /**
     * Static logger. The constructor's logger parameter shadows it, so the collaborators get the
     * caller's logger, while start() passes this one to contextTracker.register.
     */
    private static Logger logger = Logger.getLogger(decode(toScrambledChars("")));

    private final InstrumentationEngine bciEngine;
    private final MatchDefinitionInstaller primaryRegistrar;
    private final MatchDefinitionInstaller secondaryRegistrar;
    private final InterceptorRegistry matcherRegistry;
    private final ConfigPropertyWatcher options;
    /**
     * Built and bound in the constructor, but registered only in start(), after all matcher
     * bindings.
     */
    private final CallMapFactory contextTracker;

    public TransactionDefinitionRegistrar(Logger logger,
                                          InstrumentationEngine bciEngine,
                                          ConfigPropertyWatcher options)
    {
        // bindInterceptors runs before any field below is assigned, so it depends only on the
        // arguments passed here.
        contextTracker = new CallMapFactory(logger, bciEngine);
        contextTracker.bindInterceptors();
        this.bciEngine = bciEngine;
        primaryRegistrar = new MatchDefinitionInstaller(logger, bciEngine, ExitCallDefinitions.definition);
        secondaryRegistrar = new MatchDefinitionInstaller(logger, bciEngine, SecondaryMatchDefinitions.definition);
        matcherRegistry = new InterceptorRegistry(logger, bciEngine);
        this.options = options;
    }

    public void start()
    {
        // Class matchers are added before any binding is registered, and the installers that use
        // ExitCallDefinitions run last.
        bciEngine.getClassMatcherRegistry().addClassMatchers(ExitCallDefinitions.matchers);

        registerCoreMatchers();
        // Late cache registration runs after every core matcher and before the Play rule, so it
        // brackets the core bindings with the early hook in registerPrimaryMatchers.
        finishRegistration();
        registerJavaPlayRule();

        // Uses the static logger, not the one given to the constructor.
        contextTracker.register(logger);

        // The primary definitions are installed before the secondary ones.
        primaryRegistrar.install();
        secondaryRegistrar.install();
    }

    // ========== Core Matcher Registration ==========

    private void registerCoreMatchers()
    {
        registerPrimaryMatchers();
        registerSecondaryMatchers();
        registerActorMatchers();
    }

    private void registerPrimaryMatchers()
    {
        // The early cache hook runs before any binding of this class reaches the registry.
        CacheCollection.registerEarly(matcherRegistry);

        // Each MethodMatcher pairs a first string with an exact-match StringMatch, and the binding
        // then names the interceptor class to apply on a match.
        MethodMatcher businessLogicEntry = new MethodMatcher(
                encodedStrings[7],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[6]));
        InterceptorBinding businessLogicBinding = new InterceptorBinding(businessLogicEntry, ResultCaptureInterceptor.class);
        matcherRegistry.register(businessLogicBinding);
    }

    private void registerSecondaryMatchers()
    {
        MethodMatcher deliverMessageMatcher = new MethodMatcher(
                encodedStrings[24],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[23]));
        InterceptorBinding deliverMessageBinding = new InterceptorBinding(deliverMessageMatcher, AkkaExitPointInterceptor.class);
        matcherRegistry.register(deliverMessageBinding);

        // The standard and controller bindings follow the deliver-message binding, so that binding
        // is registered first in this group.
        registerStandardMatchers();
        registerControllerMatchers();
    }

    private void registerStandardMatchers()
    {
        MethodMatcher initMatcher = new MethodMatcher(
                encodedStrings[4],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[0]));
        InterceptorBinding initBinding = new InterceptorBinding(initMatcher, ReflectiveBridgeInterceptor.class);
        matcherRegistry.register(initBinding);

        MethodMatcher remoteCallMatcher = new MethodMatcher(
                encodedStrings[3],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[2]));
        InterceptorBinding remoteCallBinding = new InterceptorBinding(remoteCallMatcher, PlayEntryPointInterceptor.class);
        matcherRegistry.register(remoteCallBinding);

        MethodMatcher watchdogMatcher = new MethodMatcher(
                encodedStrings[1],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[2]));
        InterceptorBinding watchdogBinding = new InterceptorBinding(watchdogMatcher, PlayEntryPointInterceptor.class);
        matcherRegistry.register(watchdogBinding);
    }

    private void registerControllerMatchers()
    {
        MethodMatcher connectorMatcher = new MethodMatcher(
                encodedStrings[9],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[0]));
        InterceptorBinding connectorBinding = new InterceptorBinding(connectorMatcher, AkkaProtocolTransactionInterceptor.class);
        matcherRegistry.register(connectorBinding);

        MethodMatcher receiveMatcher = new MethodMatcher(
                encodedStrings[14],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[11]));
        // The receive binding is built here but registered only after the marker binding below, so
        // registration order differs from construction order.
        InterceptorBinding receiveBinding = new InterceptorBinding(receiveMatcher, AkkaLocalActorInterceptor.class);

        MethodMatcher actorRefMatcher = new MethodMatcher(
                encodedStrings[13],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[10]));
        // AkkaMarkerInterceptor is registered before the AkkaLocalActorInterceptor binding built
        // above.
        InterceptorBinding actorRefBinding = new InterceptorBinding(actorRefMatcher, AkkaMarkerInterceptor.class);
        matcherRegistry.register(actorRefBinding);

        matcherRegistry.register(receiveBinding);

        MethodMatcher correlationMatcher = new MethodMatcher(
                encodedStrings[12],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[8]));
        InterceptorBinding correlationBinding = new InterceptorBinding(correlationMatcher, AkkaCorrelationInterceptor.class);
        // The attached definition asks for the intercepted method's return value to be collected,
        // so the correlation interceptor can receive it.
        TransactionDefinition correlationTd = new TransactionDefinition();
        correlationTd.setCollectReturn(true);
        correlationBinding.attach(correlationTd);
        matcherRegistry.register(correlationBinding);
    }

    private void registerActorMatchers()
    {
        // All five method matchers in this method share the first argument encodedStrings[19] and
        // differ only in their exact-match string. Each one binds AgentState.
        MethodMatcher sendMatcher = new MethodMatcher(
                encodedStrings[19],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[18]));
        InterceptorBinding sendBinding = new InterceptorBinding(sendMatcher, AgentState.class);
        matcherRegistry.register(sendBinding);

        MethodMatcher broadcastMatcher = new MethodMatcher(
                encodedStrings[19],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[17]));
        InterceptorBinding broadcastBinding = new InterceptorBinding(broadcastMatcher, AgentState.class);
        matcherRegistry.register(broadcastBinding);

        MethodMatcher exemptMatcher = new MethodMatcher(
                encodedStrings[19],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[21]));
        InterceptorBinding exemptBinding = new InterceptorBinding(exemptMatcher, AgentState.class);
        matcherRegistry.register(exemptBinding);

        MethodMatcher exemptBroadcastMatcher = new MethodMatcher(
                encodedStrings[19],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[20]));
        InterceptorBinding exemptBroadcastBinding = new InterceptorBinding(exemptBroadcastMatcher, AgentState.class);
        matcherRegistry.register(exemptBroadcastBinding);

        MethodMatcher javaCallMatcher = new MethodMatcher(
                encodedStrings[19],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[16]));
        InterceptorBinding javaCallBinding = new InterceptorBinding(javaCallMatcher, AgentState.class);
        matcherRegistry.register(javaCallBinding);

        // Unlike the matchers above, this one combines a starts-with match on encodedStrings[22]
        // with an exact StringMatcher on encodedStrings[15] in a MatcherChain, and still binds
        // AgentState.
        StringMatcher rakActorMatcher = new StringMatcher(
                new StringMatch(StringMatchType.EQUALS, encodedStrings[15]));
        MatcherChain rakActorChain = new MatcherChain(
                new StringMatch(StringMatchType.STARTSWITH, encodedStrings[22]),
                rakActorMatcher);
        InterceptorBinding rakActorBinding = new InterceptorBinding(rakActorChain, AgentState.class);
        matcherRegistry.register(rakActorBinding);
    }

    private void finishRegistration()
    {
        // Must run after registerCoreMatchers, as start() orders it.
        CacheCollection.registerLate(matcherRegistry);
    }

    // ========== Play Framework Java Rule Registration ==========

    @Deprecated
    private void registerJavaPlayRule()
    {
        // The rule is added only when the second option is enabled in ConfigPropertyWatcher.
        // Otherwise nothing is registered.
        if (!options.isSecondEnabled()) {
            return;
        }

        SplitConfig splitConfig = new SplitConfig();
        // The split operation type is passed as the literal 8, and the rule gets this single split
        // config.
        splitConfig.setSplitOperationType(8);

        PlayFrameworkMatchRule playRule = PlayFrameworkMatchRule.getJavaPlayMatchRule();
        playRule.setSplitConfig(new SplitConfig[]{ splitConfig });

        CustomMatchPointDefinition customMatchPointDefinition = new CustomMatchPointDefinition();
        // The match point definition takes its name from encodedStrings[5] and the Java Play rule
        // as its rule. It is then wrapped in a DefinitionMatchContext and attached to the binding.
        customMatchPointDefinition.setName(encodedStrings[5]);
        customMatchPointDefinition.setMatchPointRule(playRule);

        DefinitionMatchContext pojoEntryHandler = new DefinitionMatchContext(customMatchPointDefinition);
        // The binding uses SelfMatchCriteria built with 0 rather than a MethodMatcher, and
        // attaches the definition context so PlayFrameworkPojoInterceptor can reach it.
        SelfMatchCriteria defaultMatchCriteria = new SelfMatchCriteria(0);
        InterceptorBinding playBinding = new InterceptorBinding(defaultMatchCriteria, PlayFrameworkPojoInterceptor.class);
        playBinding.attach(pojoEntryHandler);
        matcherRegistry.register(playBinding);
    }

    // --- String decoding ---
    private static final String[] encodedStrings = {
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars("")),
            decode(toScrambledChars(""))
    };

    /** Converts a string constant to chars, pre-masking single-character input. */
    private static char[] toScrambledChars(String input)
    {
        // A one-character input is XORed once more before decode, on top of the index-0 key that
        // decode applies.
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= '#';
        }
        return chars;
    }

    /** XOR-decodes the given chars with a repeating five-value key. */
    private static String decode(char[] chars)
    {
        for (int i = 0, len = chars.length; i < len; i++) {
            int mask;
            // The key repeats every five characters, for example index 9 gives 9 % 5 = 4 and falls
            // to the default case.
            switch (i % 5) {
                case 0: mask = 117; break;
                case 1: mask = 47; break;
                case 2: mask = 62; break;
                case 3: mask = 122; break;
                default: mask = 35; break;
            }
            chars[i] ^= mask;
        }
        // The decoded strings are interned, so table entries with equal values are one shared
        // instance.
        return new String(chars).intern();
    }
}
