/*
 * Registers two servlet call types and installs bytecode interceptor bindings for
 * WlsJaxRpcInterceptor, SoapExitPoint, WebServiceInterceptor and HttpUrlConnectionInterceptor. The
 * constructor opens a BindingSession on the given engine and registers both servlet paths with one
 * shared description. It also binds three interceptor classes by name in the boot registry.
 * install() must follow. It starts the session, adds four EQUALS method-match bindings in a fixed
 * order, and finishes the session. A BindingException is reported to the logger with the class
 * name rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BindingException;
import com.fenvetra.ee.agent.appagent.services.bciengine.BindingSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatch;
import com.fenvetra.ee.agent.appagent.services.snapshot.CallTypeRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpUrlConnectionInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServicesRegistrar {

    private final BindingSession session;
    private static final Logger logger;

    public static final String matchFieldE;
    public static final String matchValueF;
    public static final String servletPathB;
    public static final String matchFieldG;
    public static final String matchValueH;
    public static final String servletPathC;
    public static final String servletPathD;
    public static final String matchFieldI;
    public static final String matchValueJ;
    public static final String matchValueK;
    /**
     * Index 0 is the suffix for the install failure report; index 1 is the description shared by
     * both servlet call types.
     */
    private static final String[] strings = new String[2];

    static {
        // Every constant is decoded once at class load, before any instance is created.
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        matchFieldE = decode(toChars(""));
        matchValueF = decode(toChars(""));
        servletPathB = decode(toChars(""));
        matchFieldG = decode(toChars(""));
        matchValueH = decode(toChars(""));
        servletPathC = decode(toChars(""));
        servletPathD = decode(toChars(""));
        matchFieldI = decode(toChars(""));
        matchValueJ = decode(toChars(""));
        matchValueK = decode(toChars(""));
        logger = Logger.getLogger(decode(toChars("")));
    }

    public WebServicesRegistrar(BciEngine bciEngine, CallTypeRegistry snapshots) {
        boolean val = AgentFlags.primaryFlag;

        session = new BindingSession(logger, bciEngine);
        // Two servlet paths get the same CallType and the same description text.
        snapshots.register(servletPathC, CallType.SERVLET, strings[1]);
        snapshots.register(servletPathD, CallType.SERVLET, strings[1]);

        // Binds each class under its fully qualified name in the boot registry. The matching
        // bindings are added later by install.
        InterceptorClassRegistryBoot.bindClass(WlsJaxRpcInterceptor.class.getName(), WlsJaxRpcInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(SoapExitPoint.class.getName(), SoapExitPoint.class);
        InterceptorClassRegistryBoot.bindClass(WebServiceInterceptor.class.getName(), WebServiceInterceptor.class);
        if(val){ AgentFlags.secondaryFlag = !AgentFlags.secondaryFlag; }
    }

    public void install() {
        boolean origFlag = AgentFlags.primaryFlag;

        try {
            // start must come first and finish last. A BindingException in any step skips the
            // later bindings and finish, then is reported.
            session.start();
            bindWlsInterceptor();
            bindSoapExitPoint();
            bindWebServiceInterceptor();
            bindHttpInterceptor();
            session.finish();
        } catch (BindingException e) {
            // The report text is the simple class name, e.g. WebServicesRegistrar, followed by
            // strings[0].
            e.report(logger, getClass().getSimpleName() + strings[0]);
        }
        if(AgentFlags.secondaryFlag){ AgentFlags.primaryFlag = !origFlag; }
    }

    private void bindWebServiceInterceptor() {
        // matchFieldI is also used by bindHttpInterceptor. The two bindings differ only in the
        // matched value, matchValueJ here and matchValueK there.
        MethodMatch entryPoint = new MethodMatch(matchFieldI, new StringMatch(StringMatchType.EQUALS, matchValueJ));
        InterceptorBinding binder = new InterceptorBinding(entryPoint, WebServiceInterceptor.class);
        session.addBinding(binder);
    }

    private void bindHttpInterceptor() {
        // Same first argument as the WebServiceInterceptor binding, but with matchValueK, so the
        // two match different values.
        MethodMatch entryPoint = new MethodMatch(matchFieldI, new StringMatch(StringMatchType.EQUALS, matchValueK));
        InterceptorBinding binder = new InterceptorBinding(entryPoint,HttpUrlConnectionInterceptor.class);
        session.addBinding(binder);
    }

    private void bindSoapExitPoint() {
        // Exact match of matchValueH against matchFieldG, bound to SoapExitPoint.
        MethodMatch entryPoint = new MethodMatch(matchFieldG, new StringMatch(StringMatchType.EQUALS, matchValueH));
        InterceptorBinding binder = new InterceptorBinding(entryPoint,SoapExitPoint.class);
        session.addBinding(binder);
    }

    private void bindWlsInterceptor() {
        // Exact match of matchValueF against matchFieldE, bound to WlsJaxRpcInterceptor. It is the
        // first binding install adds.
        MethodMatch entryPoint =new MethodMatch(matchFieldE, new StringMatch(StringMatchType.EQUALS, matchValueF));
        InterceptorBinding binder = new InterceptorBinding(entryPoint,WlsJaxRpcInterceptor.class);
        session.addBinding(binder);
    }

    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        // Only a one-character input is XORed here. Longer inputs pass straight to decode.
        if (chars.length == 1) {
            chars[0] ^= 0x4c;
        }
        return chars;
    }

    // Decodes a constant stored with a rotating five-value XOR mask.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // index % 5 picks the mask. For example, index 8 gives 3, which selects 56.
            switch (index % 5) {
                case 0:
                    mask = 2;
                    break;
                case 1:
                    mask = 79;
                    break;
                case 2:
                    mask = 109;
                    break;
                case 3:
                    mask = 56;
                    break;
                default:
                    mask = 76;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // intern() makes equal decoded strings share one pooled instance.
        return new String(chars).intern();
    }
}
