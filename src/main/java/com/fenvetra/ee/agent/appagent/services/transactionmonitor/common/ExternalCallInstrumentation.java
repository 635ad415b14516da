/*
 * Registers interceptor bindings. The constructor binds WebSocketOnOpenInterceptor,
 * WebSocketReceiveInterceptor and ExitCallInterceptor by class name in the interceptor registry
 * and creates a separate session that holds the rules. registerPointcuts fills that session
 * between begin and commit, first with five entry bindings and then with three exit bindings. Each
 * binding pairs a name matcher, class rule, filter chain or match rule with one interceptor class.
 * All rule keys and match values come from decoded static strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NameMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExternalCallInstrumentation extends InstrumentationSession {

    private static final Logger LOGGER = Logger.getLogger(decode(toChars("")));

    /**
     * These two keys are package-visible so other classes in this package can read them; the
     * remaining strings are private.
     */
    static final String classNameKey = decode(toChars(""));
    static final String fieldKey = decode(toChars(""));
    private static final String classNameValue = decode(toChars(""));
    private static final String methodNameValue = decode(toChars(""));
    /**
     * Used below as rule keys (handlerKey, pointcutKey, pointcutKeyAlt) and as names or match
     * values for the matchers.
     */
    private static final String handlerKey = decode(toChars("")),
            matchValue = decode(toChars("")),
            targetClassName = decode(toChars("")),
            targetMethodName = decode(toChars("")),
            handlerName = decode(toChars("")),
            methodValue = decode(toChars("")),
            pointcutKey = decode(toChars("")),
            pointcutKeyAlt = decode(toChars(""));

    /**
     * A second session, separate from this instance's superclass state; every binding below is
     * added to it, not to this object.
     */
    private final InstrumentationSession ruleRegistry;

    public ExternalCallInstrumentation(InstrumentationContext instrumentationContext) {
        super(LOGGER, instrumentationContext);
        // Each interceptor class is registered under its own fully qualified name.
        InterceptorClassRegistryBoot.bindClass(WebSocketOnOpenInterceptor.class.getName(),
                WebSocketOnOpenInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebSocketReceiveInterceptor.class.getName(),
                WebSocketReceiveInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ExitCallInterceptor.class.getName(),
                ExitCallInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ExitCallInterceptor.class.getName(),
                ExitCallInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebSocketReceiveInterceptor.class.getName(),
                WebSocketReceiveInterceptor.class);
        // Built with the same logger and context passed to the superclass.
        ruleRegistry = new InstrumentationSession(LOGGER, instrumentationContext);
    }

    public void registerPointcuts() {
        // Bindings are only added between begin and commit; nothing here catches, so an exception
        // from either register method skips commit.
        ruleRegistry.begin();
        registerEntryPointcuts();
        registerExitPointcuts();
        ruleRegistry.commit();
    }

    private void registerEntryPointcuts() {
        // The open interceptor is bound through a class rule on fieldKey that matches
        // targetClassName by name.
        NameMatcher matcher0 = new NameMatcher(targetClassName);
        ClassRule onopen = new ClassRule(fieldKey, matcher0);
        ruleRegistry.addBinding(new InterceptorBinding(onopen, WebSocketOnOpenInterceptor.class));
        NameMatcher matcher = new NameMatcher(handlerName);
        ClassFilterChain fc = new ClassFilterChain(fieldKey, matcher);
        ClassMatchRule rule4;
        // Three entry bindings lead to the receive interceptor, one through this name-matched
        // filter chain and one through the equality rule below.
        ruleRegistry.addBinding(new InterceptorBinding(fc, WebSocketReceiveInterceptor.class));
        rule4 = new ClassMatchRule(handlerKey, new StringMatch(StringMatchType.EQUALS, matchValue));
        ruleRegistry.addBinding(new InterceptorBinding(rule4, WebSocketReceiveInterceptor.class));
        // Two filter chains share classNameKey, one per exact value, and both bind
        // ExitCallInterceptor.
        fc = new ClassFilterChain(classNameKey, new StringMatch(StringMatchType.EQUALS, classNameValue));
        ruleRegistry.addBinding(new InterceptorBinding(fc, ExitCallInterceptor.class));
        fc = new ClassFilterChain(classNameKey, new StringMatch(StringMatchType.EQUALS, methodNameValue));
        ruleRegistry.addBinding(new InterceptorBinding(fc, ExitCallInterceptor.class));
    }

    private void registerExitPointcuts() {
        // Both pointcut keys are compared for equality with the same methodValue; every exit
        // binding goes to the receive interceptor.
        ClassFilterChain fc = new ClassFilterChain(pointcutKey, new StringMatch(StringMatchType.EQUALS, methodValue));
        ruleRegistry.addBinding(new InterceptorBinding(fc, WebSocketReceiveInterceptor.class));
        fc = new ClassFilterChain(pointcutKeyAlt, new StringMatch(StringMatchType.EQUALS, methodValue));
        ruleRegistry.addBinding(new InterceptorBinding(fc, WebSocketReceiveInterceptor.class));
        // Mirrors the open binding: a class rule on fieldKey, this time matching targetMethodName
        // by name.
        NameMatcher matcher0 = new NameMatcher(targetMethodName);
        ClassRule receive = new ClassRule(fieldKey, matcher0);
        ruleRegistry.addBinding(new InterceptorBinding(receive, WebSocketReceiveInterceptor.class));
    }

    // Single-character strings get their first character masked before decoding.
    private static char[] toChars(String s) {
        // The string's char array is new, so the in-place XOR here and in decode cannot alter the
        // literal.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // A one-character input is XORed with 35 here and then with 94, the position-zero key,
            // in decode.
            chars[0] ^= 35;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Keys cycle every five characters as 94, 126, 17, 46, 35, chosen by i modulo 5.
        for (int i = 0, n = chars.length; i < n; i++) {
            char value = chars[i];
            char key;
            switch (i % 5) {
                case 0:
                    key = (char) 94;
                    break;
                case 1:
                    key = (char) 126;
                    break;
                case 2:
                    key = (char) 17;
                    break;
                case 3:
                    key = (char) 46;
                    break;
                default:
                    key = (char) 35;
                    break;
            }
            chars[i] = (char) (value ^ key);
        }
        // Interned so equal decoded keys and values share one instance.
        return new String(chars).intern();
    }
}
