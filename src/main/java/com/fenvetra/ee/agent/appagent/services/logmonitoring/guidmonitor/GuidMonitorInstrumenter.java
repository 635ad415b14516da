/*
 * Registers bytecode-instrumentation rules with an InstrumentationSession built over the given
 * context. The constructor creates the session and records BootBoundInterceptor in the boot
 * interceptor registry. start() opens the session, adds three rules bound to
 * TransactionRuleInterceptor and three bound to BootBoundInterceptor, then commits them. Each rule
 * matches a class by exact name and a method by name with an empty parameter-type array. A commit
 * failure is logged and swallowed, so start() returns normally either way.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class GuidMonitorInstrumenter {

    private static final Logger LOG = Logger.getLogger(decodeXorString(toXorChars("")));

    private final com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext registry;
    private final InstrumentationSession bciEngine;

    /**
     * Indices 0, 2, 3, 4, 5 and 7 are class names and 1 and 6 are method names for the matchers;
     * index 8 is the suffix of the commit-failure log message.
     */
    private static final String[] MESSAGES = new String[]{
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars(""))
    };

    /**
     * The session shares this class's logger, so session output appears under the same logger
     * name.
     */
    public GuidMonitorInstrumenter(com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext registry) {
        this.registry = registry;
        this.bciEngine = new InstrumentationSession(LOG, registry);
        //register the interceptor class with the boot registry
        InterceptorClassRegistryBoot.bindClass(BootBoundInterceptor.class.getName(), BootBoundInterceptor.class);
    }

    /**
     * The order is fixed: begin, then every addInterceptor call, then commit.
     */
    public void start() {

        bciEngine.begin();

        addTransactionRules();
        addInterceptorRules();

        // BciEngineException logs itself through its own log method, with this class's simple name
        // and MESSAGES[8] as context; nothing is rethrown.
        try {
            bciEngine.commit();
        } catch (BciEngineException bciEngE) {
            bciEngE.log(LOG, getClass().getSimpleName() + MESSAGES[8]);
        }


    }

    /**
     * Add the rules handled by {@link TransactionRuleInterceptor}.
     */
    private void addTransactionRules() {

        // Matches the class named exactly MESSAGES[7] and its method MESSAGES[6] with no parameter
        // types. Each rule gets a fresh matcher and binding; only the local variables are reused.
        MethodMatcher2 hookMatcher = new MethodMatcher2(new StringMatch(StringMatchType.EQUALS, MESSAGES[7]), new MethodSignature(MESSAGES[6], new String[0]));
        //bind the interceptor to the matcher
        InterceptorBinding interceptorBinding = new InterceptorBinding(hookMatcher, TransactionRuleInterceptor.class);
        //add the rule to the session
        bciEngine.addInterceptor(interceptorBinding);

        // Same method name as the previous rule, on the class MESSAGES[4].
        hookMatcher = new MethodMatcher2(new StringMatch(StringMatchType.EQUALS, MESSAGES[4]), new MethodSignature(MESSAGES[6], new String[0]));
        interceptorBinding = new InterceptorBinding(hookMatcher, TransactionRuleInterceptor.class);
        bciEngine.addInterceptor(interceptorBinding);

        // Third transaction rule: the same method name again, on the class MESSAGES[5].
        hookMatcher = new MethodMatcher2(new StringMatch(StringMatchType.EQUALS, MESSAGES[5]), new MethodSignature(MESSAGES[6], new String[0]));
        interceptorBinding = new InterceptorBinding(hookMatcher, TransactionRuleInterceptor.class);
        bciEngine.addInterceptor(interceptorBinding);

    }

    /**
     * Add the rules handled by {@link BootBoundInterceptor}.
     */
    private void addInterceptorRules() {

        // Matches the class MESSAGES[3] and its method MESSAGES[1] with no parameter types, and
        // hands it to BootBoundInterceptor.
        MethodMatcher2 hookMatcher = new MethodMatcher2(new StringMatch(StringMatchType.EQUALS, MESSAGES[3]), new MethodSignature(MESSAGES[1], new String[0]));
        InterceptorBinding interceptorBinding = new InterceptorBinding(hookMatcher, BootBoundInterceptor.class);
        bciEngine.addInterceptor(interceptorBinding);

        // Same method name as the previous rule, on the class MESSAGES[2].
        hookMatcher = new MethodMatcher2(new StringMatch(StringMatchType.EQUALS, MESSAGES[2]), new MethodSignature(MESSAGES[1], new String[0]));
        interceptorBinding = new InterceptorBinding(hookMatcher, BootBoundInterceptor.class);
        bciEngine.addInterceptor(interceptorBinding);

        // Last rule: the same method on the class MESSAGES[0].
        hookMatcher = new MethodMatcher2(new StringMatch(StringMatchType.EQUALS, MESSAGES[0]), new MethodSignature(MESSAGES[1], new String[0]));
        interceptorBinding = new InterceptorBinding(hookMatcher, BootBoundInterceptor.class);
        bciEngine.addInterceptor(interceptorBinding);
    }

    /**
     * Only a one-character input is changed, by XOR with 57.
     */
    private static char[] toXorChars(String in) {
        char[] div = in.toCharArray();
        if (div.length == 1) {
            char c = div[0];
            c ^= 57;
            div[0] = c;
        }

        return div;
    }

    /**
     * Keys by index mod 5 are 76, 5, 44, 108 and 57; for example, index 3 is XORed with 108.
     */
    private static String decodeXorString(char[] div) {
        for (int i = 0, divLength = div.length; i < divLength; i++) {
            switch (i % 5) {
                case 0:
                    div[i] = (char) (div[i] ^ 76);
                    break;
                case 1:
                    div[i] = (char) (div[i] ^ 5);
                    break;
                case 2:
                    div[i] = (char) (div[i] ^ 44);
                    break;
                case 3:
                    div[i] = (char) (div[i] ^ 108);
                    break;

                default:
                    div[i] = (char) (div[i] ^ 57);
                    break;
            }
        }
        return new String(div).intern();
    }
}
