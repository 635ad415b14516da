/*
 * Turns POJO match-point definitions into interceptors and registers them in an instrumentation
 * session. start stores the session and both rule sets and must run before refresh. refresh opens
 * the session, applies the selected definitions and commits, then binds the two interceptor
 * classes by name. Definitions come from three sources in order: the custom match-point config,
 * the secondary service-endpoint rules, and the agent's own config when one exists, each tagged
 * with secondary and agent-defined flags. Each enabled rule yields one class matcher per method
 * match, and each matcher becomes a MatchPointInterceptor that carries its definition.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteriaFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchFactory;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class PojoMatchPointConfigurer extends AbstractTransactionMonitor
{
    private static final Logger logger;
    /**
     * Volatile, like serviceEndpoints, so a value set from another thread through the setters is
     * seen by the next refresh; a replacement takes effect only when refresh runs again.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndpointRules serviceEndpoints;
    /**
     * Null until start runs; refresh uses it without a check, so calling refresh before start
     * throws NullPointerException.
     */
    private InstrumentationSession interceptorRegistrar;
    private static final String[] encodedStrings = new String[] {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

    static {
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    /**
     * Does nothing; configuration reaches this class only through start and the two setters.
     */
    public void onConfigChanged(ConfigData configData, IConfigManager configManager) {
    }

    public void start(InstrumentationContext instrumentationContext, SnapshotService2 snapshotService,
                      TransactionMatchPointConfig matchPointConfig, ServiceEndpointRules serviceEndpoints) {
        interceptorRegistrar = new InstrumentationSession(logger, instrumentationContext);
        this.matchPointConfig = matchPointConfig;
        this.serviceEndpoints = serviceEndpoints;
    }

    public void setMatchPointConfig(TransactionMatchPointConfig configArg) {
        matchPointConfig = configArg;
    }

    public void setServiceEndpoints(ServiceEndpointRules endpointsArg) {
        serviceEndpoints = endpointsArg;
    }

    public void refresh() {
        try {
            // begin and commit bracket every addition. A BciEngineException from any step is
            // logged and the commit is skipped, but the interceptor classes are still bound below.
            interceptorRegistrar.begin();
            applyMatchPoints();
            interceptorRegistrar.commit();
        } catch (BciEngineException e) {
            e.log(logger, getClass().getSimpleName() + encodedStrings[0]);
        }
        // Binding runs whether or not the session committed, and each class is registered under
        // its own fully qualified name.
        InterceptorClassRegistryBoot.bindClass(PojoEntryPointInterceptor.class.getName(), PojoEntryPointInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(PojoTurboInterceptor.class.getName(), PojoTurboInterceptor.class);
    }

    private void applyMatchPoints() {
        boolean _r = AgentFlags.earlyExit;
        boolean isSecondary = false;
        boolean isServiceEndpoint = false;
        Iterator iterator;
        boolean applyAllDefinitions = true;

        // With matching disabled, only definitions marked local to the agent are applied, with
        // both flags false, and their count is logged. For example, three definitions of which one
        // is local apply one and log a count of 1.
        if (!matchPointConfig.isEnabled()) {
            if (logger.isInfoEnabled())
                logger.info(encodedStrings[8]);
            int count = 0;
            boolean isLocal = false;
            boolean isAgentDefined = false;

            for (CustomMatchPointDefinition definition : (ArrayList<CustomMatchPointDefinition>)matchPointConfig.getCustomMatchPointDefinitionsAsArrayList()) {
                if (definition.isLocalToAgent()) {
                    applyDefinition(definition, isLocal, isAgentDefined);
                    count++;
                }
                if (_r) break;
            }

            if (logger.isInfoEnabled())
                logger.info(encodedStrings[7] + count + encodedStrings[5]);

            // While matching is disabled only the local-to-agent definitions are applied
            applyAllDefinitions = _r;
        }

        if (applyAllDefinitions) {
            if (logger.isInfoEnabled()) {
                logger.info(encodedStrings[6] + matchPointConfig.getCustomMatchPointDefinitionsAsArrayList().size() + "");
                logger.info(matchPointConfig.getCustomDefinitions());
            }

            for (CustomMatchPointDefinition definition : (ArrayList<CustomMatchPointDefinition>)matchPointConfig.getCustomMatchPointDefinitionsAsArrayList()) {
                applyDefinition(definition, isSecondary, isServiceEndpoint);
                if (_r)
                    break;
            }
        }

        // Service-endpoint rules are applied only when a rule set is present and reports enabled
        // rules; they are tagged secondary and not agent-defined.
        if (null != serviceEndpoints) {
            if (serviceEndpoints.hasEnabledRules()) {
                boolean isSecondaryServiceEndpoint = true;
                boolean isImplicit = false;

                for (iterator = serviceEndpoints.getSecondaryRules().iterator(); iterator.hasNext(); ) {
                    applyDefinition((CustomMatchPointDefinition) iterator.next(), isSecondaryServiceEndpoint, isImplicit);
                    if (_r)
                        break;
                }
            }
        }

        // The agent's own definitions are tagged agent-defined and not secondary, which lets the
        // match context tell them apart from the definitions applied above.
        if (hasAgentConfig()) {
            boolean isSecondaryConfig = false;
            boolean isServiceEndpointAgentConfig = true;

            for (iterator = getAgentMatchPointConfig().getCustomMatchPointDefinitionsAsArrayList().iterator(); iterator.hasNext(); ) {
                applyDefinition((CustomMatchPointDefinition) iterator.next(), isSecondaryConfig, isServiceEndpointAgentConfig);
                if (_r)
                    break;
            }
        }
    }

    private void applyDefinition(CustomMatchPointDefinition definition,
                                 boolean isSecondary, boolean isAgentDefined) {
        boolean _r = AgentFlags.earlyExit;
        // The cast requires every definition to carry a POJOMatchRule; any other rule type raises
        // ClassCastException.
        POJOMatchRule configRule = (POJOMatchRule) definition.getMatchPointRule();
        // A disabled rule is logged at info level and produces no interceptors.
        if (!configRule.isEnabled()) {
            logger.info(encodedStrings[4] + configRule);
            return;
        }

        POJOMatchType matchType = configRule.getMatchClassType();
        if (logger.isDebugEnabled())
            logger.debug(encodedStrings[3] + matchType + "");

        // One matcher and one interceptor are built for each method match, so a rule with two
        // method patterns registers two interceptors on the same class pattern.
        for (StringMatch methodMatch : configRule.getMethodMatch()) {
            ClassMatchSpec matcher;
            // The match type's ordinal is mapped through PojoMatchTypeSwitch.ordinals to cases 1
            // to 4, each wrapping the rule's class match in a different matcher type. Any other
            // mapped value leaves the matcher null, and that method match is skipped.
            switch (PojoMatchTypeSwitch.ordinals[matchType.ordinal()]) {
                case 1:
                    matcher = new ClassNameMatcher(configRule.getClassMatch());
                    if (!_r) break;
                case 2:
                    matcher = new ClassFilterChain(configRule.getClassMatch());
                    if (!_r) break;
                case 3:
                    matcher = new ClassMatchRule(configRule.getClassMatch());
                    if (!_r) break;
                case 4:
                    matcher = new ClassRule(configRule.getClassMatch());
                    if (!_r) break;
                default:
                    matcher = null;
            }
            if (matcher != null) {
                matcher.addMethodMatcher(toMethodMatcher(methodMatch));
                registerInterceptor(matcher, configRule.getClassMatch().getMatchPattern(), definition, isSecondary, isAgentDefined);
            }
            if (_r)
                break;
        }
    }

    /**
     * An EQUALS pattern that passes both contains checks is parsed as a signature: the name is the
     * trimmed text before the first '(', and the parameter types come from the text between it and
     * the last ')'. The pattern must then hold '(' before ')', or substring throws. Every other
     * pattern becomes a plain string matcher.
     */
    public static ClassMatcher toMethodMatcher(StringMatch methodMatch) {
        boolean _r = AgentFlags.earlyExit;
        if ((methodMatch.getMatchType() == StringMatchType.EQUALS) && (methodMatch.getMatchPattern().contains(""))
                && (methodMatch.getMatchPattern().contains(""))) {
            String methodDefinition = methodMatch.getMatchPattern().trim();
            int leftBracket = methodDefinition.indexOf('(');
            int rightBracket = methodDefinition.lastIndexOf(')');
            MethodSignature methodSignature = new MethodSignature(
                methodDefinition.substring(0, leftBracket).trim(),
                new String[0]);

            for (String parameterType : methodDefinition.substring(leftBracket + 1, rightBracket).split("")) {
                String trimmedParam = parameterType.trim();
                // Pieces that are blank after trimming are dropped, so stray separators or spaces
                // add no parameter types.
                if (!trimmedParam.equals(""))
                    methodSignature.addParameterType(trimmedParam);

                if (_r) {
                    break;
                }
            }

            return MatchCriteriaFactory.fromSignature(methodSignature);
        }

        return StringMatchFactory.fromStringMatch(methodMatch);
    }

    private MatchPointInterceptor registerInterceptor(ClassMatchSpec matcher, String className,
                                                      CustomMatchPointDefinition matchDefinition, boolean isSystemClass,
                                                      boolean isDateModifier) {
        // A definition marked local to the agent gets LocalPojoEntryPoint as its interceptor
        // class; every other definition gets PojoEntryPointInterceptor.
        MatchPointInterceptor interceptor = new MatchPointInterceptor(matcher,
            matchDefinition.isLocalToAgent() ? LocalPojoEntryPoint.class : PojoEntryPointInterceptor.class);

        // The parameters isSystemClass and isDateModifier carry the secondary and agent-defined
        // flags from applyDefinition and are stored on the match context under those meanings.
        DefinitionMatchContext contextMatchData = new DefinitionMatchContext(matchDefinition);
        contextMatchData.setSecondary(isSystemClass);
        contextMatchData.setAgentDefined(isDateModifier);
        interceptor.setMatchContext(contextMatchData);
        try {
            interceptorRegistrar.addInterceptor(interceptor);
        } catch (Throwable t) {
            logger.warn(encodedStrings[2] + matcher + encodedStrings[1] + className, t);
        }

        return interceptor;
    }

    // First step of decoding the obfuscated string constants
    private static char[] toXorChars(String s) {
        // Only a one-character input is changed here, XOR-ed with a fixed value; longer inputs
        // pass through unchanged to xorDecode.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x55;
        }
        return chars;
    }

    // Second step of decoding: XOR with a repeating five-value key
    private static String xorDecode(char[] chars) {
        // The key is picked by index modulo 5, so the character at index 7 uses the third key. The
        // result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 32; break;
                case 1: key = 98; break;
                case 2: key = 45; break;
                case 3: key = 70; break;
                default: key = 85; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
