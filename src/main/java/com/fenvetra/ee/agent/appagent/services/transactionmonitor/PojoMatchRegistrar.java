/*
 * Registers bytecode-instrumentation bindings for POJO entry points, using two
 * InstrumentationSession objects built over the same context. register opens the main session and
 * binds PojoClassInterceptor to two class matchers. It then calls registerMatchPoints with the
 * static configuredNames, which runs its own begin/commit cycle on the secondary session. After
 * that, register binds PojoTargetInterceptor and EntryPointInterceptor and commits.
 * createDefinition lazily builds one agent-local POJO custom match-point definition and returns
 * that cached instance from then on. Engine failures in register are reported through the
 * exception, while any Throwable in registerMatchPoints is only logged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PojoMatchRegistrar {
    private static final Logger                     logger;
    public static final String                      METHOD_MATCH;
    public static final String                      ENTRY_VALUE;
    public static final String                      CLASS_KEY;
    public static final String                      ENTRY_KEY;
    public static final String                      TARGET_KEY;
    public static final String                      ALT_CLASS_KEY;

    /**
     * Read once per register call and passed to registerMatchPoints; being public and volatile, a
     * value written from another thread is seen by the next registration.
     */
    public static volatile String                   configuredNames;
    /**
     * Filled on the first createDefinition call and returned unchanged afterwards.
     */
    private static volatile CustomMatchPointDefinition cachedDefinition;
    private static final String[]                   strings;
    /**
     * A separate session, so the match-point bindings are begun and committed independently of the
     * main session's bindings.
     */
    private final InstrumentationSession            secondarySession;

    static {
        // Nine-entry table: 0 business transaction name, 1 display name, 2 error-message suffix, 3
        // entry-point match value, 4 start log message, 5 error log message, 6 to 8 log prefixes.
        String[] decoded = new String[9];
        TARGET_KEY = xorToString(xorToChars(""));
        ALT_CLASS_KEY = xorToString(xorToChars(""));
        METHOD_MATCH = xorToString(xorToChars(""));
        ENTRY_VALUE = xorToString(xorToChars(""));
        CLASS_KEY = xorToString(xorToChars(""));
        ENTRY_KEY = xorToString(xorToChars(""));
        decoded[0] = xorToString(xorToChars(""));
        decoded[1] = xorToString(xorToChars(""));
        decoded[2] = xorToString(xorToChars(""));
        decoded[3] = xorToString(xorToChars(""));
        decoded[4] = xorToString(xorToChars(""));
        decoded[5] = xorToString(xorToChars(""));
        decoded[6] = xorToString(xorToChars(""));
        decoded[7] = xorToString(xorToChars(""));
        decoded[8] = xorToString(xorToChars(""));
        strings = decoded;

        String logKey = xorToString(xorToChars(""));
        logger = Logger.getLogger(logKey);
        cachedDefinition = null;
    }

    private final InstrumentationSession            session;

    public PojoMatchRegistrar(InstrumentationContext instrumentationContext) {
        // Both sessions share the logger and context; neither is begun until a register or
        // registerMatchPoints call.
        this.session = new InstrumentationSession(logger, instrumentationContext);
        this.secondarySession = new InstrumentationSession(logger, instrumentationContext);
    }

    /**
     * Registers the instrumentation for the POJOs and their entry point.
     */
    public void register() {
        try {
            logger.info(strings[4]);

            // begin must come before any addBinding; the bindings take effect together at the
            // commit at the end of the try block.
            session.begin();
            
            // Add Filters
            ClassFilterChain filterChain = new ClassFilterChain(CLASS_KEY, new StringMatch(StringMatchType.EQUALS, METHOD_MATCH));
            InterceptorBinding binding = new InterceptorBinding(filterChain, PojoClassInterceptor.class);
            session.addBinding(binding);

            final ClassMatchRule alternateClassMatch = new ClassMatchRule(ALT_CLASS_KEY, new StringMatch(StringMatchType.EQUALS, METHOD_MATCH));
            binding = new InterceptorBinding(alternateClassMatch, PojoClassInterceptor.class);
            session.addBinding(binding);
            
            // Locate all the match points to be tracked
            registerMatchPoints(configuredNames);

            
            // Intercept calls on the registered POJOs
            ClassFilterChain pojo = new ClassFilterChain(TARGET_KEY, new StringMatch(StringMatchType.EQUALS, ENTRY_VALUE));
            binding = new InterceptorBinding(pojo, PojoTargetInterceptor.class);
            session.addBinding(binding);

            
            // Instrument the entry point on the POJO classes
            ClassFilterChain target = new ClassFilterChain(ENTRY_KEY, new EntryPointClassFilter(this, null), new StringMatch(StringMatchType.EQUALS, strings[3]));
            target.addFilter(new ExcludedNameFilter(this, ENTRY_KEY));
            target.addFilter(new NameMatchFilter(this, new StringMatch(StringMatchType.EQUALS, ENTRY_KEY)));
            binding = new InterceptorBinding(target, EntryPointInterceptor.class);
            session.addBinding(binding);

            // Reached only if every addBinding succeeded; a BciEngineException from any earlier
            // step skips the commit and goes to the catch.
            session.commit();
        } catch (BciEngineException e) {
            // Report text is the class's simple name followed by the suffix in strings[2].
            String message = getClass().getSimpleName() + strings[2];
            e.report(logger, message);
        }
    }

    public static CustomMatchPointDefinition createDefinition() {
        // The definition is built only while the cache is empty; later calls return that same
        // object, so changes made to it by any caller are seen by all callers.
        if (null == cachedDefinition) {
            POJOMatchRule pojoMatchRule = new POJOMatchRule();
            pojoMatchRule.setEnabled(true);
            pojoMatchRule.setMatchClassType(POJOMatchType.IMPLEMENTS_INTERFACE);
            pojoMatchRule.setDisplayName(strings[1]);
            pojoMatchRule.setClassMatch(new StringMatch(StringMatchType.EQUALS, CLASS_KEY));
            pojoMatchRule.setMethodMatch(new StringMatch[] {new StringMatch(StringMatchType.EQUALS, METHOD_MATCH)});

            CustomMatchPointDefinition custDef = new CustomMatchPointDefinition();
            custDef.setEntryPointType(TransactionEntryPointType.POJO);
            custDef.setAgentType(AgentType.APP_AGENT);
            custDef.setBusinessTransactionName(strings[0]);

            custDef.setMatchPointRule(pojoMatchRule);
            // Marks the definition as local to this agent.
            custDef.setLocalToAgent();
            cachedDefinition = custDef;
        }
        return cachedDefinition;
    }

    public void registerMatchPoints(String spec) {
        // Read once; when true, the loop below stops after the first entry.
        boolean serializerBool = AgentFlags.guardFlag;
        try {
            logger.info(strings[6] + spec);
            
            // Begin the instrumentation session
            logger.info(strings[7]);
            secondarySession.begin();

            // A null or blank spec skips the loop, so the secondary session begins and commits
            // with no bindings.
            if (StringUtils.hasText(spec)) {
                String[] splitValues = StringUtils.splitValues(spec);
                if ((null != splitValues) && (splitValues.length > 0)) {
                    for (String matchPoint : splitValues) {
                        // This local array shadows the static strings table, which is why the log
                        // line below qualifies it with the class name.
                        String[] strings = matchPoint.split("");
                        if (null != strings) {
                            // Piece 0 is the method name and piece 1 the class name; an entry that
                            // yields a single piece throws ArrayIndexOutOfBoundsException. The
                            // catch below handles it, so the remaining entries are skipped and the
                            // secondary session is not committed.
                            String methodName = strings[0];
                            String className = strings[1];
                            
                            MethodMatcher2 methodMatcher2 = new MethodMatcher2(methodName, new StringMatch(StringMatchType.EQUALS, className));
                            
                            // Binds MatchPointInterceptor to the named method on classes whose
                            // name equals the class name.
                            InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher2, MatchPointInterceptor.class);
                            secondarySession.addBinding(interceptorBinding);
                            logger.info(PojoMatchRegistrar.strings[8] + interceptorBinding);
                        }
                        if (serializerBool) break;
                    }
                }
            }
            
            // Commit this secondary session
            secondarySession.commit();

        } catch (Throwable e) {
            // Errors are logged with strings[5] and not rethrown, so register goes on to add its
            // remaining bindings.
            logger.error(strings[5], e);
        }
    }

    // Decodes the obfuscated string constants
    private static char[] xorToChars(String s) {
        char[] chars = s.toCharArray();
        // A one-character input gets an extra XOR with the value that xorToString uses for
        // positions 4, 9 and so on.
        if (chars.length == 1) chars[0] ^= 105;
        return chars;
    }

    private static String xorToString(char[] chars) {
        int len = chars.length;
        for (int i=0; i<len; i++) {
            int tmp = 0;
            // Same cycling five-key XOR scheme as in the ASP.NET monitor, but with this class's
            // own key constants.
            switch (i % 5) {
                case 0:
                    tmp = 10;
                    break;
                case 1:
                    tmp = 113;
                    break;
                case 2:
                    tmp = 80;
                    break;
                case 3:
                    tmp = 96;
                    break;
                default:
                    tmp = 105;
                    break;
            }

            chars[i] ^= tmp;
        }

        return new String(chars).intern();
    }

}
