/*
 * Sets up two bytecode-interception bindings in one instrumentation session: an entry interceptor
 * matched on a class and an exact method name, and an exit interceptor matched on another class by
 * a full method signature. The constructor builds the session, registers ENTRY_KEY with the
 * snapshot service under the servlet call type, and binds both interceptor classes by name.
 * register() must then be called to begin the session, add both bindings and commit. Engine
 * failures are logged rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Registers the servlet interceptors
 *
 */
public class ServletInterceptorRegistrar
{
    private final InstrumentationSession session;

    private static final String[] strings;

    public ServletInterceptorRegistrar(InstrumentationContext icxt,
                                       SnapshotService2 snapshotService)
    {
        // When flagUf is set on entry, the shared RuntimeFlags.stateA is flipped at the end of
        // construction.
        boolean c = RuntimeFlags.flagUf;
        session = new InstrumentationSession(LOGGER, icxt);
        snapshotService.register(ENTRY_KEY, CallType.SERVLET, strings[1]);
        // Both interceptor classes are bound under their own class names before register() names
        // them in bindings.
        InterceptorClassRegistryBoot.bindClass(
                XFireServiceInterceptorDefinition.class.getName(),
                XFireServiceInterceptorDefinition.class);
        InterceptorClassRegistryBoot.bindClass(
                WebServiceExitPoint.class.getName(),
                WebServiceExitPoint.class);
        if (c) RuntimeFlags.stateA = !RuntimeFlags.stateA;
    }

    /**
     * Registers the interceptors.
     */
    public void register()
    {
        boolean c = RuntimeFlags.flagUf;
        try
        {
            session.begin();

            MethodMatcher2 matcher = new MethodMatcher2(
                    SERVLET_CLASS_NAME, new StringMatch(
                    StringMatchType.EQUALS, METHOD_NAME));
            InterceptorBinding binding = new InterceptorBinding(matcher,
                    XFireServiceInterceptorDefinition.class);
            session.addBinding(binding);

            // Matching on a full signature rather than only a name limits the exit binding to the
            // overload with these parameter types.
            matcher = new MethodMatcher2(EXIT_CLASS_NAME, buildSignature());
            binding = new InterceptorBinding(matcher, WebServiceExitPoint.class);
            session.addBinding(binding);

            // Commit is reached only after both bindings are added; an exception from begin or
            // addBinding skips it and goes to the log below.
            session.commit();
        }
        catch (BciEngineException ex)
        {
            ex.log(LOGGER, getClass().getSimpleName() + strings[0]);
        }
        // If stateA is set, flagUf becomes the opposite of the value read on entry.
        if (RuntimeFlags.stateA) RuntimeFlags.flagUf = !c;
    }

    /**
     * Builds the MethodSignature matched by the exit interceptor.
     *
     * @return MethodSignature for the exit interceptor
     */
    private MethodSignature buildSignature()
    {
        // The signature returns RETURN_TYPE and takes PARAM_TYPE then RETURN_TYPE, added in that
        // order.
        MethodSignature ms = new MethodSignature(METHOD_NAME, RETURN_TYPE);
        ms.addParameterType(PARAM_TYPE);
        ms.addParameterType(RETURN_TYPE);
        return ms;
    }

    public static final String RETURN_TYPE = xorDecode(toXorChars("")),
           PARAM_TYPE = xorDecode(toXorChars("")),
           EXIT_CLASS_NAME = xorDecode(toXorChars("")),
           ENTRY_KEY = xorDecode(toXorChars("")),
           METHOD_NAME = xorDecode(toXorChars("")),
           SERVLET_CLASS_NAME = xorDecode(toXorChars(""));
    private static final Logger LOGGER;
    static
    {
        strings = new String[] {xorDecode(toXorChars("")),
                xorDecode(toXorChars(""))};
        LOGGER = Logger.getLogger(xorDecode(toXorChars("")));
    }

    private static char[] toXorChars(String s)
    {
        char[] cc = s.toCharArray();
        // Only one-character strings get an extra XOR with 0x44; other lengths reach the cyclic
        // pass unchanged.
        if (cc.length == 1) cc[0] ^= 0x44;
        return cc;
    }

    // Each character is XORed with a key that cycles every five positions.
    private static String xorDecode(char[] cc)
    {
        // The key table here differs from the one in PropertyMapInterceptor, so the two classes'
        // helpers produce different results for the same input.
        for (int c = 0, cLen = cc.length; c < cLen; c++)
        {
            int key;
            switch (c % 5)
            {
                case 0: key = 55; break;
                case 1: key = 95; break;
                case 2: key = 99; break;
                case 3: key = 30; break;
                default: key = 68; break;
            }
            cc[c] ^= key;
        }
        return new String(cc).intern();
    }
}
