/*
 * Configures servlet-level web service tracking in two phases. The constructor registers two paths
 * with the snapshot service as servlet calls and binds three interceptor classes by name in the
 * boot registry. `instrument()` then adds three method-matcher bindings and the two servlet paths
 * inside one instrumentation session and commits them together. Each binding pairs an exact-equals
 * string match with one interceptor class. The session must be begun before anything is added. If
 * a `BciEngineException` occurs at any step, it is logged and the commit is skipped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Registers two servlet paths as servlet calls and sets the related instrumentation rules.
 *
 * See {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WasJaxRpcServiceInterceptor},
 * {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.JaxWsRiServiceInterceptor},
 * {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WasJaxWsServiceInterceptor}
 * for the interceptors bound by these rules.
 *
 */
public class ServletRulesConfigurator extends AbstractServletInterceptor {

    /**
     * The same logger goes to the session and is returned by `getLogger`, so base-class messages
     * and rule failures are written to one logger.
     */
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    /**
     * Both public paths are used twice: the constructor registers them with the snapshot service,
     * and `instrument()` passes them to the inherited `addServletPaths`.
     */
    public static final String servletPath = decodeString(decodeChars(""));
    public static final String altServletPath = decodeString(decodeChars(""));

    /**
     * The three name/value pairs below feed the three rules: this pair feeds `addServletRule`, the
     * filter pair feeds `addFilterRule`, and the target pair feeds `addHandlerRule`.
     */
    private static final String matchName = decodeString(decodeChars(""));
    private static final String matchValue = decodeString(decodeChars(""));

    private static final String filterName = decodeString(decodeChars(""));
    private static final String filterValue = decodeString(decodeChars(""));

    private static final String filterTarget = decodeString(decodeChars(""));
    private static final String filterTargetValue = decodeString(decodeChars(""));

    /**
     * Created once per instance in the constructor and reused by each call to `instrument()`.
     */
    private final InstrumentationSession rules;
    /**
     * Index 0 is the third argument to `registerPath` for both paths. Index 1 is appended to the
     * simple class name in the failure log message.
     */
    private static final String[] encodedStrings = new String[]{
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    };

    public ServletRulesConfigurator(InstrumentationContext context, SnapshotService2 snapshotService) {
        super(context);
        // The session uses this class's static logger and the same context given to the
        // superclass.
        rules = new InstrumentationSession(logger, context);

        // Both paths get identical registrations, so a request on either one is recorded as a
        // servlet call with the same third argument.
        snapshotService.registerPath(servletPath, CallType.SERVLET, encodedStrings[0]);
        snapshotService.registerPath(altServletPath, CallType.SERVLET, encodedStrings[0]);

        // Each interceptor is bound under its fully qualified class name, the same classes that
        // the three rules later name in their bindings.
        InterceptorClassRegistryBoot.bindClass(WasJaxRpcServiceInterceptor.class.getName(), WasJaxRpcServiceInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(JaxWsRiServiceInterceptor.class.getName(), JaxWsRiServiceInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WasJaxWsServiceInterceptor.class.getName(), WasJaxWsServiceInterceptor.class);
    }

    public void instrument() {
        try {
            // Bindings are added in a fixed order (filter, handler, servlet), all within the
            // session opened here.
            rules.begin();
            addFilterRule();
            addHandlerRule();
            addServletRule();

            // The paths join the same session, so they are committed only if all three bindings
            // were added without an exception.
            addServletPaths(servletPath, altServletPath);

            rules.commit();

        } catch (BciEngineException e) {
            e.log(logger, getClass().getSimpleName() + encodedStrings[1]);
        }
    }

    private void addHandlerRule() {
        // Matches exactly on the target value and routes matches to `JaxWsRiServiceInterceptor`.
        MethodMatcher handlerRuleMatch = new MethodMatcher(filterTarget,
                new StringMatch(StringMatchType.EQUALS, filterTargetValue));


        InterceptorBinding bind = new InterceptorBinding(handlerRuleMatch,
                JaxWsRiServiceInterceptor.class);

        rules.addBinding(bind);
    }

    private void addFilterRule() {
        // Matches exactly on the filter value and routes matches to `WasJaxRpcServiceInterceptor`.
        MethodMatcher instanceIdMatch = new MethodMatcher(filterName,
                new StringMatch(StringMatchType.EQUALS, filterValue));

        InterceptorBinding bind = new InterceptorBinding(instanceIdMatch,
                WasJaxRpcServiceInterceptor.class);

        rules.addBinding(bind);
    }

    private void addServletRule() {
        InterceptorClassRegistryBoot.bindClass(WasJaxWsServiceInterceptor.class.getName(), WasJaxWsServiceInterceptor.class);

        // Matches exactly on the match value and routes matches to `WasJaxWsServiceInterceptor`.
        MethodMatcher servletRuleMatch = new MethodMatcher(matchName,
                new StringMatch(StringMatchType.EQUALS, matchValue));

        InterceptorBinding bind = new InterceptorBinding(servletRuleMatch,
                WasJaxWsServiceInterceptor.class);

        rules.addBinding(bind);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    // Strings of length one get an extra XOR before the main decoding step.
    private static char[] decodeChars(String string) {
        // `toCharArray` returns a new array, so the in-place changes here and in `decodeString`
        // never touch the source string.
        char[] toks = string.toCharArray();
        if (toks.length == 1) toks[0] ^= 'P';
        return toks;
    }

    // XORs each character with a five-character repeating key.
    private static String decodeString(char[] toks) {
        char[] decodedToks = toks;
        for (int i = 0, len = decodedToks.length; i < len; i++) {
            // The key character is picked by `i % 5`; for example, index 7 uses the same key
            // character as index 2.
            decodedToks[i] ^= i % 5 == 0 ? '+' : i % 5 == 1 ? 'g' : i % 5 == 2 ? 'm' : i % 5 == 3 ? '!' : 'P';
        }
        return new String(decodedToks).intern();
    }
}
