/*
 * Registers a servlet call type and installs bytecode interceptor bindings for
 * WebServicesExitPoint, AxisServiceInterceptor and AxisCorrelationInterceptor. The constructor
 * opens a BindingSession on the given engine, registers the call type in the snapshot registry and
 * binds two interceptor classes by name. install() must then be called. It starts the session,
 * adds three bindings that each exact-match one decoded name/value pair, and finishes the session.
 * A BindingException is reported to the logger, not thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BindingException;
import com.fenvetra.ee.agent.appagent.services.bciengine.BindingSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatch;
import com.fenvetra.ee.agent.appagent.services.snapshot.CallTypeRegistry;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServicesBootstrap {

    private final BindingSession session;
    private static final Logger logger;

    public static final String matchFieldC;
    public static final String matchValueE;
    public static final String matchFieldD;
    public static final String matchValueF;
    public static final String matchFieldG;
    public static final String matchValueH;
    public static final String servletName;
    /**
     * Index 0 describes the servlet call type; index 1 is the suffix for the install failure
     * report.
     */
    private static final String[] strings = new String[2];

    static {
        // All constants are decoded at class load, before any constructor or install call reads
        // them.
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        matchFieldC = decode(toChars(""));
        matchValueE = decode(toChars(""));
        matchFieldD = decode(toChars(""));
        matchValueF = decode(toChars(""));
        matchFieldG = decode(toChars(""));
        matchValueH = decode(toChars(""));
        servletName = decode(toChars(""));
        logger = Logger.getLogger(decode(toChars("")));
    }

    public WebServicesBootstrap(BciEngine bciEngine, CallTypeRegistry snapshots) {
        session = new BindingSession(logger, bciEngine);
        // Done at construction, so the call type stays registered even if install is never called
        // or fails.
        snapshots.register(servletName, CallType.SERVLET, strings[0]);
        // Registers each class under its fully qualified name. The correlation interceptor is
        // registered later, inside install.
        InterceptorClassRegistryBoot.bindClass(com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServicesExitPoint.class.getName(), com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServicesExitPoint.class);
        InterceptorClassRegistryBoot.bindClass(com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AxisServiceInterceptor.class.getName(), com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AxisServiceInterceptor.class);
    }

    public void install() {
        try {
            // start must come first and finish last. A BindingException at any step skips the
            // remaining bindings and finish.
            session.start();
            bindWebServicesExitPoint();
            bindAxisServiceInterceptor();
            bindAxisCorrelation();
            session.finish();
        } catch (BindingException e) {
            // The report text is the simple class name, e.g. WebServicesBootstrap, followed by
            // strings[1].
            e.report(logger, getClass().getSimpleName() + strings[1]);
        }
    }

    private void bindAxisCorrelation() {
        // Registered here rather than in the constructor, so the boot registry knows this class
        // only once install reaches this step.
        InterceptorClassRegistryBoot.bindClass(com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AxisCorrelationInterceptor.class.getName(), com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AxisCorrelationInterceptor.class);
        // Each binding uses its own pair: matchFieldG/matchValueH here, matchFieldD/matchValueF
        // for the Axis service, and matchFieldC/matchValueE for the exit point. All of them use
        // EQUALS.
        MethodMatch entryPoint = new MethodMatch(matchFieldG, new StringMatch(StringMatchType.EQUALS, matchValueH));
        InterceptorBinding binder = new InterceptorBinding(entryPoint, com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AxisCorrelationInterceptor.class);
        session.addBinding(binder);
    }

    private void bindAxisServiceInterceptor() {
        MethodMatch entryPoint = new MethodMatch(matchFieldD, new StringMatch(StringMatchType.EQUALS, matchValueF));
        InterceptorBinding binder = new InterceptorBinding(entryPoint, com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AxisServiceInterceptor.class);
        session.addBinding(binder);
    }

    private void bindWebServicesExitPoint() {
        MethodMatch entryPoint = new MethodMatch(matchFieldC, new StringMatch(StringMatchType.EQUALS, matchValueE));
        InterceptorBinding binder = new InterceptorBinding(entryPoint, com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServicesExitPoint.class);
        session.addBinding(binder);
    }

    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        // Only a one-character input is XORed here. Anything longer is left for decode.
        if (chars.length == 1) {
            chars[0] ^= 0x31;
        }
        return chars;
    }

    // Decodes a constant stored with a rotating five-value XOR mask.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // index % 5 selects the mask. For example, index 6 gives 1, which selects 63.
            switch (index % 5) {
                case 0:
                    mask = 115;
                    break;
                case 1:
                    mask = 63;
                    break;
                case 2:
                    mask = 78;
                    break;
                case 3:
                    mask = 50;
                    break;
                default:
                    mask = 49;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // intern() makes equal decoded strings share one pooled instance.
        return new String(chars).intern();
    }
}
