/*
 * Builds method and class match rules from a table of decoded strings and registers them with the
 * agent's bytecode engine. An instance first optionally widens its class-name list from
 * configuration properties, then `instrument` opens an `InstrumentationSession`, adds two
 * interceptor bindings that route matched methods to `AbstractPojoEntryPoint`, and closes the
 * session. Afterwards it adds three class rules to the context's registry, but only when two named
 * classes are present. Every rule shares the single static `ByteCodeClassFilter`, and
 * `headerNames` feeds each `ClassNameMatcher`, so `configureHeaderNames` must run before
 * `instrument` for its changes to apply.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.classloader.ClassLoaderChecks;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNamePath;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcherList;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteriaFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractPojoEntryPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class sets up the interceptors that monitor HTTP server requests
 */
public class HttpRequestMonitorRegistrar {

    /**
     * Indexed table read by the rule fields and methods below (indexes 0 through 12). Static
     * fields initialize in textual order, so this array must stay above every field that indexes
     * it.
     */
    private static final String[] decodedStrings = new String[]{
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars(""))
    };

    /**
     * Assigned in the static block rather than inline; the block runs after the four rule fields
     * below are initialized, so the array never holds nulls.
     */
    private static final MethodDescriptor[] rules;
    /**
     * This byte code class filter is shared by all the rules registered here.
     */
    private static final ByteCodeClassFilter stateHolder = new ByteCodeClassFilter();

    /**
     * One filter instance shared by both `ClassInstrumentationRule`s in `registerRequestMatchers`,
     * whereas `registerInterceptors` creates a fresh `DefaultClassFilter` for its matcher.
     */
    private static final AgentContext2 passThroughFilter = new DefaultClassFilter();

    /**
     * Matches a method signature built from entries 8 and 12 with no parameter types;
     * `startupRule` and `pathRule` take no parameters.
     */
    private static final MethodDescriptor startupRule =
            MatchCriteriaFactory.create(new MethodSignature(decodedStrings[8], decodedStrings[12], new String[]{}));

    /**
     * Entry 5 is used here both as the second signature argument and as the single parameter type;
     * `responseRule` reuses entry 5 as its parameter type.
     */
    private static final MethodDescriptor requestRule =
            MatchCriteriaFactory.create(new MethodSignature(decodedStrings[7], decodedStrings[5], new String[]{decodedStrings[5],}));

    private static final MethodDescriptor pathRule =
            MatchCriteriaFactory.create(new MethodSignature(decodedStrings[11], decodedStrings[6], new String[]{}));

    private static final MethodDescriptor responseRule =
            MatchCriteriaFactory.create(new MethodSignature(decodedStrings[10], decodedStrings[9], new String[]{decodedStrings[5],}));


    /**
     * Each class name below is paired with an exclude name of the same kind in
     * `registerRequestMatchers`.
     */
    private static final String responseExcludeName =
            decodeChars(toXorChars(""));

    private static final String responseClassName =
            decodeChars(toXorChars(""));

    private static final String requestExcludeName =
            decodeChars(toXorChars(""));

    private static final String requestClassName =
            decodeChars(toXorChars(""));

    private static final Logger logger = Logger.getLogger(
            decodeChars(toXorChars("")));

    private static final String[] defaultHeaderNames = {
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars(""))
    };
    /**
     * Starts as a reference to the shared default array itself. `configureHeaderNames` only
     * replaces the reference and never writes into the array, so the defaults stay intact for
     * other instances.
     */
    private String[] headerNames = defaultHeaderNames;

    static {
        // Order fixes the order in which `MethodMatcherList` receives the rules: startup, request,
        // path, response.
        rules = new MethodDescriptor[]{startupRule, requestRule, pathRule, responseRule};
    }

    /**
     * Governs and provides context to the class byte code instrumentation.
     */
    private InstrumentationSession bciContext;

    public HttpRequestMonitorRegistrar() {
    }

    /**
     * Rebuilds the list from the defaults on each call rather than from the current `headerNames`.
     * A call with no matching property leaves the previous value in place. `configManager` is not
     * read.
     */
    public void configureHeaderNames(final ConfigData config, IConfigManager configManager) {

        final Map entries = config.getProperties();
        if (entries != null) {
            Set headerList = null;
            Iterator iterator = entries.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry next = (Map.Entry) iterator.next();
                final String key = (String) next.getKey();
                final String val = (String) next.getValue();

                // Keys are cast to `String`, so a non-string key throws `ClassCastException` and a
                // null key throws `NullPointerException` here.
                if (key.startsWith(decodedStrings[4])) {
                    // the first matching entry starts from the defaults
                    if (headerList == null) {
                        headerList = new HashSet();
                        for (String headerName : defaultHeaderNames) {
                            headerList.add(headerName);
                        }
                    }
                    // The set drops duplicates, so a configured value equal to a default adds
                    // nothing. The resulting array's order follows the `HashSet`, not the
                    // configuration.
                    headerList.add(val);
                }
            }

            // A null set means no key matched, which keeps the existing names.
            if (headerList != null)
                headerNames = (String[]) headerList.toArray(new String[headerList.size()]);
        }
    }

    /**
     * Each call replaces `bciContext`; the session is used only within this call.
     */
    public void instrument(final InstrumentationContext instrumentationContext) {
        bciContext = new InstrumentationSession(logger, instrumentationContext);

        // The entry point instance is bound before any binding that names `AbstractPojoEntryPoint`
        // is registered.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AbstractPojoEntryPoint());

        try {
            // `end` sits in a `finally` so the session closes even when registration throws. A
            // `BciEngineException` from `start`, registration or `end` is caught below.
            bciContext.start();
            try {
                this.registerInterceptors();
            } finally {
                bciContext.end();
            }
        } catch (BciEngineException e) {
            // The message is the simple class name followed by entry 2. Only this exception type
            // is caught; other runtime exceptions propagate and skip `registerRequestMatchers`.
            e.report(logger, this.getClass().getSimpleName() + decodedStrings[2]);
        }

        // Runs outside the session and after a reported engine failure too, so the registry rules
        // are added even if the interceptor bindings failed.
        registerRequestMatchers(instrumentationContext);
    }

    /**
     * Must be called between `bciContext.start()` and `end()`, which `instrument` guarantees.
     */
    private void registerInterceptors() {
        // One method list is shared by both bindings, so both match the same four rules.
        MethodMatcherList methodList = new MethodMatcherList(rules);
        ClassMatcher2 matcher =
                new ClassMatcher2(
                        new ClassNameMatcher(headerNames), new DefaultClassFilter(), stateHolder, methodList
                );

        InterceptorBinding binding =
                new InterceptorBinding(matcher, AbstractPojoEntryPoint.class);

        bciContext.register(binding);

        // The second binding selects classes by the chain keyed on entry 3 rather than by class
        // name, and routes to the same entry point class.
        ClassFilterChain classFilterChain = new ClassFilterChain(decodedStrings[3], methodList);
        InterceptorBinding chainBinding = new InterceptorBinding(classFilterChain, AbstractPojoEntryPoint.class);
        bciContext.register(chainBinding);
    }

    /**
     * Adds nothing when the presence check fails. Otherwise it adds exactly three registry
     * entries: a request rule, a response rule and a `ClassMatcher3`.
     */
    private void registerRequestMatchers(final InstrumentationContext context) {
        boolean hasContainerClasses;

        // a context loaded by the bootstrap class loader skips the class presence check
        if (context.getClass().getClassLoader() == null) {
            // A null class loader means the bootstrap loader, so the presence lookups are skipped
            // and both classes are assumed present.
            hasContainerClasses = true;
        } else {
            // `&&` short-circuits, so the response class is not looked up when the request class
            // is absent.
            hasContainerClasses = ClassLoaderChecks.isPresent(requestClassName) && ClassLoaderChecks.isPresent(responseClassName);
        }

        if (hasContainerClasses) {
            final ClassInstrumentationRule requestClassInstrumentationRule =
                    new ClassInstrumentationRule(
                            new ClassNameMatcher(headerNames),
                            passThroughFilter,
                            stateHolder,
                            new String[]{requestClassName},
                            new String[]{requestExcludeName});

            // The request rule matches on the configurable `headerNames`, while the response rule
            // below matches on a fixed path from entry 0.
            context.getRegistry().add(requestClassInstrumentationRule);

            final ClassInstrumentationRule responseClassInstrumentationRule =
                    new ClassInstrumentationRule(
                            new ClassNamePath(decodedStrings[0]),
                            passThroughFilter,
                            stateHolder,
                            new String[]{responseClassName},
                            new String[]{responseExcludeName});
            context.getRegistry().add(responseClassInstrumentationRule);

            // Matches names exactly equal to entry 1.
            context.getRegistry().add(
                    new ClassMatcher3(
                            new StringMatch(StringMatchType.EQUALS, decodedStrings[1])));
        }
    }

    /**
     * Pre-XORs only a one-character input with 0x77. `decodeChars` then XORs index 0 with 0x71, so
     * the net change is 0x77 ^ 0x71 = 0x06. Longer inputs pass through unchanged.
     */
    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= (char) 0x77;
        }
        return chars;
    }

    /**
     * Decodes the given characters in place with a rotating XOR key.
     *
     * @param ccc the encoded characters.
     */
    private static String decodeChars(final char[] ccc) {
        // Works on the array passed in and overwrites it, so each caller passes a freshly built
        // array from `toXorChars`.
        for (int cc = 0, ccLen = ccc.length; cc < ccLen; cc++) {

            final char c = ccc[cc];

            int mask;

            // The key repeats every five characters. For example, index 7 gives 7 % 5 = 2, so that
            // character is XORed with 0x46.
            switch (cc % 5) {
                case 0:
                    mask = 0x71;
                    break;
                case 1:
                    mask = 0x36;
                    break;
                case 2:
                    mask = 0x46;
                    break;
                case 3:
                    mask = 0x05;
                    break;
                default:
                    mask = 0x77;
                    break;
            }

            ccc[cc] = (char) (c ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(ccc).intern();
    }

}
