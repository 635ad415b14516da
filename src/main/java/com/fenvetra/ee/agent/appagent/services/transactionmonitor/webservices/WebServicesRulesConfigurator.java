/*
 * Sets web service instrumentation rules through a separate delegate session, even though the
 * class itself extends `InstrumentationSession`. The constructor binds four interceptor classes by
 * name in the boot registry and then creates the delegate. `instrument()` begins the delegate,
 * adds the SOAP client rules and then the request rules, and commits. The SOAP rules combine one
 * matcher that carries three three-parameter signatures, an exact-value rule and a two-parameter
 * rule. The request rules bind a correlation interceptor to a one-parameter signature and an
 * exit-call interceptor to a three-parameter signature.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets instrumentation rules for web service calls.
 *
 * See {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebMethodsHttpClientInterceptor},
 * {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.HttpUrlInterceptor},
 * {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebMethodsServerCorrelationInterceptor},
 * {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceNameExitCall}
 * for the interceptors bound by these rules.
 *
 */
public class WebServicesRulesConfigurator extends InstrumentationSession {

    /**
     * The constructor's `logger` parameter shadows this field, so the field is used only in
     * `instrument()` and the rule methods.
     */
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * Each rule name below is the matcher name, and its neighbouring constants supply that rule's
     * parameter lists or match values.
     */
    public static final String rootRuleName = decodeString(decodeChars(""));
    public static final String wsdlHeader = decodeString(decodeChars(""));

    public static final String soapRuleName = decodeString(decodeChars(""));
    public static final String targetHeader = decodeString(decodeChars(""));

    public static final String requestRuleName = decodeString(decodeChars(""));
    public static final String anyValue = decodeString(decodeChars(""));

    /**
     * Appears in both request signatures: as the only parameter of `rootRuleCondition` and as the
     * first of the three reporting parameters.
     */
    public static final String soapActionHeader = decodeString(decodeChars(""));
    public static final String servletRuleName = decodeString(decodeChars(""));
    public static final String operationRuleName = decodeString(decodeChars(""));
    public static final String requestRuleCondition = decodeString(decodeChars(""));
    public static final String rulesGroupName = decodeString(decodeChars(""));
    public static final String operationValue = decodeString(decodeChars(""));

    /**
     * Index 0 is appended to the simple class name on failure. Indexes 2 and 1 are the middle
     * parameters of the first two SOAP signatures, 3 is the info message after the root rule, and
     * 4 is the method name of `rootRuleCondition`.
     */
    private static final String[] encodedStrings = new String[]{
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    };

    /**
     * Static initializers run in textual order, so this must stay after `encodedStrings`. Moved
     * above it, `encodedStrings[4]` would hit a null array during class initialization.
     */
    public static final MethodSignature rootRuleCondition = new MethodSignature(encodedStrings[4], new String[]{soapActionHeader});

    /**
     * Receives every binding; the inherited session of this instance gets none.
     */
    protected final InstrumentationSession delegate;

    public WebServicesRulesConfigurator(Logger logger, InstrumentationContext context) {
        // The logger passed in goes to the superclass and to the delegate, while failures in
        // `instrument()` are logged to the static logger.
        super(logger, context);
        InterceptorClassRegistryBoot.bindClass(HttpUrlInterceptor.class.getName(), HttpUrlInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebMethodsServerCorrelationInterceptor.class.getName(), WebMethodsServerCorrelationInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebMethodsHttpClientInterceptor.class.getName(), WebMethodsHttpClientInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebServiceNameExitCall.class.getName(), WebServiceNameExitCall.class);
        delegate = new InstrumentationSession(logger, context);
    }

    public void instrument() {
        try {
            // SOAP rules are added before request rules, and both are committed in one step.
            delegate.begin();
            addSoapRules(delegate);
            addRequestRules(delegate);

            delegate.commit();

        } catch (BciEngineException e) {
            e.log(logger, getClass().getSimpleName() + encodedStrings[0]);
        }
    }

    private void addRequestRules(InstrumentationSession inst) {
        MethodMatcher rootRuleMath = new MethodMatcher(rootRuleName, rootRuleCondition);
        inst.addBinding(new InterceptorBinding(rootRuleMath, WebMethodsServerCorrelationInterceptor.class));
        // Logged as soon as the binding is added, before the commit, so it does not confirm that
        // the rule took effect.
        logger.info(encodedStrings[3]);

        // Three parameters, in the order `soapActionHeader`, `wsdlHeader`, `targetHeader`; the
        // exit-call interceptor receives matches of this signature.
        MethodMatcher reportingRuleMatch = new MethodMatcher(requestRuleName,
                new MethodSignature(requestRuleCondition, new String[]{soapActionHeader, wsdlHeader, targetHeader}));

        inst.addBinding(new InterceptorBinding(reportingRuleMatch, WebServiceNameExitCall.class));
    }

    private void addSoapRules(InstrumentationSession inst) {
        // The three SOAP signatures share one method name and differ only in the middle parameter:
        // `encodedStrings[2]`, `encodedStrings[1]` or `anyValue`.
        MethodSignature soapPostSignature = new MethodSignature(soapRuleName,
                new String[]{anyValue, encodedStrings[2], anyValue});

        MethodSignature pooledSoapPostSignature = new MethodSignature(soapRuleName,
                new String[]{anyValue, encodedStrings[1], anyValue});

        MethodSignature noHeadersSignature = new MethodSignature(soapRuleName,
                new String[]{anyValue, anyValue, anyValue});

        // The capacity of 3 fits the three signatures added below; the list is passed to the
        // matcher in this order.
        List signatures = new ArrayList(3);
        signatures.add(soapPostSignature);
        signatures.add(pooledSoapPostSignature);
        signatures.add(noHeadersSignature);

        // A single matcher carries all three signatures, so one binding to
        // `WebMethodsHttpClientInterceptor` covers them.
        MethodMatcher soapRuleMatch = new MethodMatcher(rulesGroupName, signatures);

        inst.addBinding(new InterceptorBinding(soapRuleMatch, WebMethodsHttpClientInterceptor.class));

        MethodMatcher instanceIdMatch = new MethodMatcher(operationRuleName,
                new StringMatch(StringMatchType.EQUALS, operationValue));

        inst.addBinding(new InterceptorBinding(instanceIdMatch, HttpUrlInterceptor.class));

        // This uses the same group name and interceptor as the SOAP matcher but builds its own
        // matcher and binding for a two-parameter signature.
        MethodMatcher servletRuleMatch = new MethodMatcher(rulesGroupName,
                new MethodSignature(servletRuleName,
                        new String[]{anyValue, anyValue}));

        inst.addBinding(new InterceptorBinding(servletRuleMatch, WebMethodsHttpClientInterceptor.class));
    }

    // Strings of length one get an extra XOR before the main decoding step.
    private static char[] decodeChars(String string) {
        // `toCharArray` gives a fresh array, so the in-place XOR here and in `decodeString` leaves
        // the literal unchanged.
        char[] toks = string.toCharArray();
        if (toks.length == 1) toks[0] ^= 'l';
        return toks;
    }

    // XORs each character with a five-character repeating key.
    private static String decodeString(char[] toks) {
        char[] decodedToks = toks;
        for (int i = 0, len = decodedToks.length; i < len; i++) {
            // The key character depends only on `i % 5`; for example, index 9 uses the same key
            // character as index 4.
            decodedToks[i] ^= i % 5 == 0 ? '8' : i % 5 == 1 ? 's' : i % 5 == 2 ? 'q' : i % 5 == 3 ? 'I' : 'l';
        }
        return new String(decodedToks).intern();
    }
}
