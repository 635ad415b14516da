/*
 * Registers two interceptors and binds them to target methods through one instrumentation session.
 * The constructor places a SoapActionInterceptor instance in the fast interceptor registry and the
 * GlueCorrelationInterceptor class in the class registry. install opens the session, binds methods
 * of interceptorClassName whose name equals matchValue, binds the secondaryClassName method that
 * matches signature, and commits both bindings together. An InstrumentationException anywhere in
 * install is logged and the remaining steps are skipped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InterceptorSetup {
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    private final InstrumentationSession session;

    public static final String matchValue = decode(toChars(""));

    private static final String secondaryClassName = decode(toChars(""));

    public InterceptorSetup(
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext bciStrategy,
            com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2 snapshotService) {
        int sequence = AgentFlags.sequence;
        // The session is created once and reused by every install call.
        session = new InstrumentationSession(logger, bciStrategy);

        // Both interceptor classes are registered at construction, before install adds bindings
        // that name them.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SoapActionInterceptor());

        InterceptorClassRegistryBoot.bindClass(GlueCorrelationInterceptor.class.getName(),
                GlueCorrelationInterceptor.class);
        if (sequence != 0) {
            AgentFlags.toggled = !AgentFlags.toggled;
        }
    }

    public void install() {
        int sequence = AgentFlags.sequence;
        try {
            session.begin();
            // This is an exact EQUALS match on the method name, so only methods with exactly this
            // name in interceptorClassName are bound.
            MethodMatcher2 matcher = new MethodMatcher2(interceptorClassName, new StringMatch(
                    StringMatchType.EQUALS, matchValue));
            InterceptorBinding interceptorBinding = new InterceptorBinding(matcher,
                    GlueCorrelationInterceptor.class);
            session.addBinding(interceptorBinding);

            // This matcher uses a full signature instead of a name match, so overloads with other
            // parameter lists are not bound.
            MethodMatcher2 dispatch = new MethodMatcher2(secondaryClassName, signature);
            interceptorBinding = new InterceptorBinding(dispatch, SoapActionInterceptor.class);
            session.addBinding(interceptorBinding);
            // Commit is reached only if both bindings were added; an exception thrown earlier
            // skips it.
            session.commit();
        } catch (InstrumentationException ex) {
            // The message is this class's simple name followed by strings[0]. The exception is not
            // rethrown, so the caller carries on.
            ex.log(logger, getClass().getSimpleName() + strings[0]);
        }
        if (AgentFlags.toggled) {
            sequence++;
            AgentFlags.sequence = sequence;
        }
    }

    public static final String interceptorClassName = decode(toChars(""));

    /**
     * Static fields initialise in textual order, so this array must stay above signature. If
     * signature moved above it, signature would read a null array and class loading would fail.
     */
    private static final String[] strings = { decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")) };

    /**
     * Built from strings[2] and a two-element array holding strings[1] and strings[3].
     */
    private static final MethodSignature signature = new MethodSignature(
            strings[2],
            new String[] { strings[1], strings[3] });

    // Stored strings are masked; these two steps undo the masking.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5a;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Each character is XORed with one of five keys, chosen by its position modulo 5, before
        // the string is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
