/*
 * Registers the two JAX-RS interceptor classes with the boot-time class registry and then installs
 * two instrumentation rules that tie method matchers to those classes. A caller builds the
 * registrar with an InstrumentationContext and calls registerInterceptors once. That call binds
 * the classes by name first and then resets, fills and applies the rule session. A failure while
 * applying the rules is logged and not passed to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JaxRsInterceptorRegistrar {
    public static final String matchValue = unscramble(toScrambledChars(""));
    public static final String transactionInterceptorName = unscramble(toScrambledChars(""));
    public static final String servletInterceptorName = unscramble(toScrambledChars(""));
    /**
     * One session per registrar, built from the shared logger and the context given to the
     * constructor; every rule is reset, added and applied through it.
     */
    private final InstrumentationSession instrumentationRules;
    private static final Logger logger;
    private static final String errorMessage = unscramble(toScrambledChars(""));

    /**
     * The static logger is assigned in the static block, which has finished before any instance
     * can be built, so it is non-null here.
     */
    public JaxRsInterceptorRegistrar(InstrumentationContext ctx) {
        this.instrumentationRules = new InstrumentationSession(logger, ctx);
    }

    /**
     * The classes are bound under their own fully qualified names before registerRules runs, so
     * both are in the registry by the time applyRules is called.
     */
    public void registerInterceptors() {
        InterceptorClassRegistryBoot.bindClass(JaxRsServletInterceptor.class.getName(), JaxRsServletInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(JaxRsTransactionInterceptor.class.getName(), JaxRsTransactionInterceptor.class);
        this.registerRules();
    }

    private void registerRules() {
        // Resetting first means a later call starts from the session's reset state and does not
        // add the same two rules on top of earlier ones.
        this.instrumentationRules.reset();
        // First rule: a matcher built from servletInterceptorName plus an EQUALS match on
        // matchValue, bound to JaxRsTransactionInterceptor.
        MethodMatcher2 methodMatcher = new MethodMatcher2(servletInterceptorName, new StringMatch(StringMatchType.EQUALS, JaxRsInterceptorRegistrar.matchValue));
        InterceptorBinding binding = new InterceptorBinding(methodMatcher, JaxRsTransactionInterceptor.class);
        this.instrumentationRules.addRule(binding);
        // Second rule uses transactionInterceptorName with the same EQUALS match on matchValue,
        // bound to JaxRsServletInterceptor; each name is paired with the other interceptor class.
        methodMatcher = new MethodMatcher2(transactionInterceptorName, new StringMatch(StringMatchType.EQUALS, JaxRsInterceptorRegistrar.matchValue));
        binding = new InterceptorBinding(methodMatcher, JaxRsServletInterceptor.class);
        this.instrumentationRules.addRule(binding);
        try {
            this.instrumentationRules.applyRules();
        }
        catch (BciEngineException e) {
            e.log(logger, errorMessage);
        }
    }

    /**
     * For a one-character input the character is XORed with 32 before unscramble runs; inputs of
     * any other length pass through unchanged. The returned array is the one unscramble then
     * rewrites in place.
     */
    private static char[] toScrambledChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            int first = 0;
            chars[first] = (char)(chars[first] ^ 32);
        }
        return chars;
    }

    // Decodes an obfuscated string literal with a rotating five-value XOR key.
    private static String unscramble(char[] chars) {
        // The key depends only on position: index 7 gives 7 % 5 = 2, so that char is XORed with
        // 98, and index 5 wraps back to 68.
        int length = chars.length;
        int i = 0;
        while (length > i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            ++i;
        }
        // Interning makes each result the same instance as any equal string literal.
        return new String(chars).intern();
    }

    static {
        // Static initialisers run in textual order, so the constants declared above are already
        // set when the logger is created here.
        logger = Logger.getLogger(JaxRsInterceptorRegistrar.unscramble(JaxRsInterceptorRegistrar.toScrambledChars("")));
    }
}
