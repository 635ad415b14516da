/*
 * Binds JrmpExitPointInterceptor into the agent. bindInterceptor registers an instance with the
 * fast interceptor registry. install opens an instrumentation session, adds one binding of that
 * class to methods selected by a MethodMatcher2, and commits. The static block decodes
 * matchPattern inline and the three strings through decodeString, both with the same five-key XOR
 * cycle.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMonitorRmiRegistrar {
    private static final String strings[];
    /**
     * Public constant, decoded inline before the strings array is built, and passed as the first
     * argument of the MethodMatcher2 in install.
     */
    public static final String matchPattern;

    static {
        // Same loop and keys as decodeString, written inline because this value is assigned before
        // the strings array exists.
        char ac[] = "".toCharArray();
        int i = 0;
        for(int j = ac.length; j > i;) {
            char c = ac[i];
            switch(i % 5) {
            case 0: // '\0'
                c = (char)(c ^ 0x35);
                break;

            case 1: // '\001'
                c = (char)(c ^ 0x2e);
                break;

            case 2: // '\002'
                c = (char)(c ^ 4);
                break;

            case 3: // '\003'
                c = (char)(c ^ 0x73);
                break;

            default:
                c = (char)(c ^ 0x59);
                break;
            }
            ac[i] = c;
            i++;
        }

        matchPattern = (new String(ac)).intern();
        strings = (new String[]{
            decodeString("".toCharArray()), decodeString("".toCharArray()), decodeString("".toCharArray())
        });
    }

    /**
     * Each call creates a new JrmpExitPointInterceptor and passes it to the boot-side registry.
     */
    public static void bindInterceptor() {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JrmpExitPointInterceptor());
    }

    public static void install(Logger log, InstrumentationContext iCtx) {
        log.info(strings[0]);
        // The session follows start, addBinding and commit in that order, and the logger is shared
        // with the session.
        InstrumentationSession mSession = new InstrumentationSession(log, iCtx);
        mSession.start();
        // Exact match on strings[1]; together with matchPattern, it selects the methods that get
        // JrmpExitPointInterceptor.
        StringMatch mth = new StringMatch(StringMatchType.EQUALS, strings[1]);
        MethodMatcher2 mMatcher = new MethodMatcher2(matchPattern, mth);
        mSession.addBinding(new InterceptorBinding(mMatcher, JrmpExitPointInterceptor.class));
        try {
            mSession.commit();
        }
        catch(BciEngineException bciex) {
            // The failure is logged under this class's simple name and not rethrown, so install
            // returns normally even when the commit fails.
            bciex.log(log, (new StringBuilder()).append(TransactionMonitorRmiRegistrar.class.getSimpleName()).append(strings[2]).toString());
        }
    }

    // XOR-decodes a string constant with a cycle of five keys
    private static String decodeString(char ac[]) {
        // The array is XORed in place, index by index, with the key for the index modulo 5; index
        // 6 uses the second key.
        int i = 0;
        for(int j = ac.length; j > i;) {
            char c = ac[i];
            switch(i % 5) {
            case 0: // '\0'
                c = (char)(c ^ 0x35);
                break;

            case 1: // '\001'
                c = (char)(c ^ 0x2e);
                break;

            case 2: // '\002'
                c = (char)(c ^ 4);
                break;

            case 3: // '\003'
                c = (char)(c ^ 0x73);
                break;

            default:
                c = (char)(c ^ 0x59);
                break;
            }
            ac[i] = c;
            i++;
        }

        return (new String(ac)).intern();
    }
}
