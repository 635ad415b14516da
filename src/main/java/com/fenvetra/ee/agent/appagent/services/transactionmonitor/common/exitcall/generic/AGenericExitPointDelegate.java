/*
 * Base for a generic exit point. Each subclass names its exit point type and its exit-call class,
 * and the instance builds a backend resolver for that class by reflection as it is constructed.
 * The resolver class is looked up by the name ClassNameUtil gives for the exit-call class plus a
 * fixed suffix. BackendResolverFactory then creates it with this delegate, and configure later
 * hands the configured discovery rules to that resolver. The resolver field is set in an
 * initializer, so getGenericExitCall and getGenericExitPointType run before any subclass
 * constructor body or field initializer, and their overrides must not rely on subclass instance
 * state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ExitCallConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class AGenericExitPointDelegate extends AbstractTransactionService implements DoNotObfuscate {
    private static final Logger logger = Logger.getLogger(decodeString(toCharBuffer("")));

    /**
     * Type string that the resolver uses both as its rule key and as its exit point subtype.
     */
    public abstract String getGenericExitPointType();
    /**
     * The exit-call class must extend AGenericTypeCurrentExitCall, and a resolver class named
     * after it plus the suffix must exist.
     */
    public abstract Class getGenericExitCall();

    /**
     * Null when resolver creation failed, because createBackendResolver only logs the failure.
     */
    private final AGenericExitTypeBackendResolver backendResolver =
            createBackendResolver(getGenericExitCall());

    @Override
    public void configure(ExitCallConfiguration configuration, boolean enabled) {
        boolean flagUc = AgentFlags.flagUc;
        List<BackendDiscoveryRule> backendDiscoveryRuleList =
                new ArrayList<BackendDiscoveryRule>(configuration.getRules().size());
        if(logger.isDebugEnabled()) {
            logger.debug(decodedStrings[3] +
                         configuration.getRules() +
                         "");
        }
        // Each rule gets applyIdentityOptions before it is added, so the resolver receives the
        // rules in configuration order with identity options already applied.
        for(BackendDiscoveryRule backendDiscoveryRule : configuration.getRules()) {
            backendDiscoveryRule.applyIdentityOptions();
            backendDiscoveryRuleList.add(backendDiscoveryRule);
            if(flagUc) {
                AgentFlags.stateA = !AgentFlags.stateA;
                break;
            }
        }
        getBackendResolver().configure(backendDiscoveryRuleList,
                                       true);
    }

    public final AGenericExitTypeBackendResolver getBackendResolver() {
        return backendResolver;
    }

    // The resolver class is looked up by name, derived from the exit call class name
    private AGenericExitTypeBackendResolver createBackendResolver(Class exitCallClass) {
        try {
            // Only subclasses of AGenericTypeCurrentExitCall are accepted; any other class leads
            // to the IllegalStateException below, which the catch turns into a logged warning.
            if(AGenericTypeCurrentExitCall.class.isAssignableFrom(exitCallClass)) {
                return BackendResolverFactory.createResolver(Class.forName(ClassNameUtil.getClassName(exitCallClass) +
                                                                           decodedStrings[0]),
                                                             this);
            } else {
                throw new IllegalStateException(ClassNameUtil.getClassName(exitCallClass) +
                                                decodedStrings[2]);
            }
        } catch (Throwable e) {
            logger.warn(decodedStrings[1],
                        e);
        }
        return null;
    }

    // First step of decoding an obfuscated string constant
    private static char[] toCharBuffer(String s) {
        char[] ch = s.toCharArray();
        // A single-character input gets an extra XOR with 71 before the masked pass in
        // decodeString.
        if(ch.length == 1) {
            ch[0] ^= 71;
        }
        return ch;
    }

    // Second step of decoding an obfuscated string constant
    private static String decodeString(char[] ch) {
        char[] mask={112,65,116,14,71};
        // Character i is XORed with mask[i % 5], so the five values repeat; index 7, for example,
        // uses mask[2].
        for (int i=0;ch.length>i;i++) {
            ch[i] = (char) (ch[i] ^ mask[i % 5]);
        }
        return new String(ch).intern();
    }

    private final static String[] decodedStrings;
    static {
        decodedStrings = new String[]{
                decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")),
        };
    }
}
