/*
 * Builds, once at class load, one instrumentation definition with two interceptors, one using
 * ScalaTraitTransactionHook and one using AkkaConsumerTransactionInterceptor, plus an unmodifiable
 * set of two class matchers that match by substring against two patterns. Both are public static
 * finals assembled in the static initializer from constants restored by decode, so other code
 * reads them without creating an instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaConsumerTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaTraitTransactionHook;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ExitCallDefinitions {
    private static final String firstPattern;
    private static final String secondPattern;
    public static final InstrumentationDefinition definition;
    public static final Set<ClassMatcher> matchers;
    private static final String[] strings;

    private static Set<ClassMatcher> buildMatchers() {
        // The set is wrapped as unmodifiable so code sharing this public constant cannot change
        // it.
        HashSet<ClassMatcher> hashSet = new HashSet<ClassMatcher>();
        StringMatch stringMatch = new StringMatch(StringMatchType.CONTAINS, firstPattern);
        hashSet.add(new ClassMatcher(stringMatch));
        stringMatch = new StringMatch(StringMatchType.CONTAINS, secondPattern);
        hashSet.add(new ClassMatcher(stringMatch));
        return Collections.unmodifiableSet(hashSet);
    }

    private static InstrumentationDefinition buildDefinition() {
        // Both interceptors use the value in strings[3]; the first is created as a plain
        // invocation point, the second through the type-based factory method.
        Set interceptors = new HashSet();
        interceptors.add(InterceptorConfigFactory.createInvocationPoint(strings[3], strings[1], ScalaTraitTransactionHook.class));
        interceptors.add(InterceptorConfigFactory.createInvocationPointForType(strings[3], strings[2], AkkaConsumerTransactionInterceptor.class));
        return new InstrumentationDefinition(strings[0], interceptors);
    }

    // XORs each char with a key chosen by its position and interns the result.
    private static String decode(String encoded) {
        // Works like the decoder in CustomExitCall but with its own five keys; for example index 6
        // gives 6 % 5 = 1 and uses 92.
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        while (length > index) {
            int current = index++;
            chars[current] = (char)(chars[current] ^ (current % 5 == 0 ? 50 : (current % 5 == 1 ? 92 : (current % 5 == 2 ? 47 : (current % 5 == 3 ? 97 : 75)))));
        }
        return new String(chars).intern();
    }

    static {
        // The patterns and strings must be set before buildDefinition and buildMatchers run, since
        // both read them.
        String[] stringArray = new String[4];
        firstPattern = decode("");
        secondPattern = decode("");
        stringArray[0] = decode("");
        stringArray[1] = decode("");
        stringArray[2] = decode("");
        stringArray[3] = decode("");
        strings = stringArray;
        definition = ExitCallDefinitions.buildDefinition();
        matchers = ExitCallDefinitions.buildMatchers();
    }
}
