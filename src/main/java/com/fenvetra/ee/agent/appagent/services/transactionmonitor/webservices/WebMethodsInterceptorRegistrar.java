/*
 * Binds two interceptors in one instrumentation session: WebMethodsInterceptor on a client class
 * and Oc4jHttpCorrelationInterceptor on a server class, each matched by class name and an exactly
 * equal method name. The constructor builds the session and binds both classes by name; register()
 * then begins the session, adds the two bindings and commits. Engine failures are logged with the
 * class's simple name plus ERROR_SUFFIX rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebMethodsInterceptorRegistrar
{
    private final InstrumentationSession session;

    public WebMethodsInterceptorRegistrar(InstrumentationContext icxt)
    {
        // flagLf is read on entry and, when stateA is set, written back increased by one.
        int c = RuntimeFlags.flagLf;
        session = new InstrumentationSession(LOGGER, icxt);
        InterceptorClassRegistryBoot.bindClass(
                WebMethodsInterceptor.class.getName(), WebMethodsInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(
                Oc4jHttpCorrelationInterceptor.class.getName(), Oc4jHttpCorrelationInterceptor.class);
        if (RuntimeFlags.stateA)
        {
            c++;
            RuntimeFlags.flagLf = c;
        }
    }

    public void register()
    {
        try
        {
            session.begin();

            // The client binding is added first; EQUALS means the method name must match exactly,
            // not as a prefix or pattern.
            MethodMatcher2 mm = new MethodMatcher2(CLIENT_CLASS_NAME,
                    new StringMatch(StringMatchType.EQUALS, CLIENT_METHOD_NAME));
            InterceptorBinding binding = new InterceptorBinding(mm, WebMethodsInterceptor.class);
            session.addBinding(binding);

            mm = new MethodMatcher2(SERVER_CLASS_NAME,
                    new StringMatch(StringMatchType.EQUALS, SERVER_METHOD_NAME));
            binding = new InterceptorBinding(mm, Oc4jHttpCorrelationInterceptor.class);
            session.addBinding(binding);

            // Commit runs only when both bindings were added without an exception.
            session.commit();
        }
        catch (BciEngineException ex)
        {
            ex.log(LOGGER, getClass().getSimpleName() + ERROR_SUFFIX);
        }
    }

    /**
     * Only the server class name is public; the other names stay private to this class.
     */
    public static final String SERVER_CLASS_NAME =
            xorDecode(toXorChars(""));
    private static final String CLIENT_METHOD_NAME =
                    xorDecode(toXorChars("")),
            CLIENT_CLASS_NAME =
                    xorDecode(toXorChars("")),
            SERVER_METHOD_NAME =
                    xorDecode(toXorChars("")),
            ERROR_SUFFIX = xorDecode(toXorChars(""));

    private static final Logger LOGGER = Logger
            .getLogger(xorDecode(toXorChars("")));

    private static char[] toXorChars(String s)
    {
        char[] cc = s.toCharArray();
        // Here one-character strings get an extra XOR with 0x08, not 0x44 as in the other
        // registrar.
        if (cc.length == 1) cc[0] ^= 0x08;
        return cc;
    }

    // Each character is XORed with a key that cycles every five positions.
    private static String xorDecode(char[] cc)
    {
        // The array is changed in place, each key chosen by position modulo 5, and the result is
        // interned.
        for (int c = 0, cLen = cc.length; c < cLen; c++)
        {
            int key;
            switch (c % 5)
            {
                case 0: key = 100; break;
                case 1: key = 70; break;
                case 2: key = 32; break;
                case 3: key = 54; break;
                default: key = 8; break;
            }
            cc[c] ^= key;
        }
        return new String(cc).intern();
    }
}
