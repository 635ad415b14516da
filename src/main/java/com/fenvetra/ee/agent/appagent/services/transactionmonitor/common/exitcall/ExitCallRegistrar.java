/*
 * Turns exit-call rules into instrumentation. Each rule becomes a class matcher bound to
 * CustomReceiverInterceptor and registered with the InstrumentationContext's interceptor registry.
 * The constructor binds the interceptor class by name before any rule is registered. Each matcher
 * is built from the rule name plus an EQUALS match on the rule value, and the kind of matcher
 * follows the rule's match type through NamedExitCallCollector.matchTypeCases. A registration that
 * throws is logged and skipped, so later rules still register.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ExitCallRegistrar {

    private static final Logger log = Logger.getLogger(decryptString(decryptChars("")));

    /**
     * Source of the interceptor registry, set by the constructor and used for every registration.
     */
    private InstrumentationContext bciService;
    private static final String[] encodedStrings = new String[] { decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")) };

    public ExitCallRegistrar(InstrumentationContext bciService) {
        this.bciService = bciService;

        InterceptorClassRegistryBoot.bindClass(CustomReceiverInterceptor.class.getName(), CustomReceiverInterceptor.class);
    }

    /**
     * Rules register in list order; a null list throws NullPointerException, and with loopGuard
     * set only the first rule is registered.
     */
    public void registerRules(List<ExitCallRule> rules) {
        boolean flag = RuntimeFlags.loopGuard;
        for (ExitCallRule rule : rules) {
            registerRule(rule);
            if (flag) break;
        }
    }

    /**
     * The rule name is the class-side key and the rule value is the string matched exactly. For
     * example, a rule whose match type maps to case 1, with name a.B and value run, yields a
     * ClassRule for a.B with an EQUALS match on run.
     */
    private void registerRule(ExitCallRule exitCallRule) {
        boolean flag = RuntimeFlags.loopGuard;
        POJOMatchType type = exitCallRule.getMatchType();
        String key = exitCallRule.getName();
        String value = exitCallRule.getValue();

        if (log.isDebugEnabled()) log.debug(encodedStrings[3] + type + "");

        // each case returns unless the flag is set, in which case the following cases run too
        switch (NamedExitCallCollector.matchTypeCases[type.ordinal()]) {
            case 1:
                ClassRule classRule = new ClassRule(key, new StringMatch(StringMatchType.EQUALS, value));
                // Case 1 also prints the key and value to standard output, besides registering.
                System.out.println(encodedStrings[2] + key + encodedStrings[1] + value);
                registerInterceptor(classRule);
                if (!flag) return;

            case 2:
                registerInterceptor(new ClassFilterChain(key, new StringMatch(StringMatchType.EQUALS, value)));
                if (!flag) return;

            case 3:
                registerInterceptor(new MethodMatcher2(key, new StringMatch(StringMatchType.EQUALS, value)));
                if (!flag) return;

            case 4:
                registerInterceptor(new ClassMatchRule(key, new StringMatch(StringMatchType.EQUALS, value)));
                return;

            // Any other case number registers nothing.
            default:
                return;
        }
    }

    /**
     * Catching Throwable keeps one bad matcher from stopping registerRules, and the warning
     * carries the cause.
     */
    private void registerInterceptor(ClassMatcher2 matcher) {
        InterceptorBinding binding = new InterceptorBinding(matcher, CustomReceiverInterceptor.class);
        try {
            bciService.getInterceptorRegistry().register(binding);
        } catch (Throwable t) {
            log.warn(encodedStrings[0], t);
        }

    }

    /**
     * Only a one-character input is changed here, by XOR with 11, before decryptString.
     */
    private static char[] decryptChars(String xorString) {
        char[] chars = xorString.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 11;
        }
        return chars;
    }
    /**
     * Decodes in place with its own five-key cycle, chosen by index modulo five, and interns the
     * result.
     */
    private static String decryptString(char[] base) {
        for (int index = 0, length = base.length; length > index; index++) {
            char xorKey;
            switch (index % 5) {
                case 0:
                    xorKey = 102;
                    break;
                case 1:
                    xorKey = 16;
                    break;
                case 2:
                    xorKey = 37;
                    break;
                case 3:
                    xorKey = 68;
                    break;
                default:
                    xorKey = 11;
                    break;
            }
            base[index] = (char) (base[index] ^ xorKey);
        }
        return new String(base).intern();
    }
}
