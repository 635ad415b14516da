package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;
import java.net.URISyntaxException;

public class WebServiceUriExitCall
        extends WebServiceExitCall3
{
    /**
     * A constructor.
     *
     * @param environment The method invocation data object
     * @param exitContext a set of information describing the exit call
     */
    public WebServiceUriExitCall(MethodExecutionEnvironment environment,
                                 ExitCallContext exitContext)
    {
        super(environment, exitContext);
    }

    /**
     * Returns true if this exit call should be cached.
     *
     * @return true if this exit call should be cached
     */
    @Override
    public boolean shouldCache()
    {
        return true;
    }

    /**
     * Returns the vendor name.
     *
     * @return the vendor name
     */
    @Override
    protected String getVendorName()
    {
        return strings[0];
    }

    /**
     * Tries to resolve the URI of an exit call. If the 1st argument is a String it is parsed
     * as a URI. Otherwise the URI is read from the 2nd argument by reflection.
     *
     * @param methodData The method invocation data object
     * @return the URI of the call or null if it could not be resolved
     */
    public static URI resolveUri(MethodExecutionEnvironment methodData)
    {
        if (methodData == null)
        {
            return null;
        }

        if (methodData.getParamValues().length > 2)
        {
            if (methodData.getParamValues()[0] instanceof String)
            {
                try
                {
                    return new URI((String) methodData.getParamValues()[0]);
                }
                catch (URISyntaxException e)
                {
                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.error(methodData.getParamValues()[0] + strings[3]);
                    }
                    if (!RuntimeFlags.flagNf)
                    {
                        return null;
                    }
                }
            }

            Object method = methodData.getParamValues()[1];
            if (method != null)
            {
                try
                {
                    Object uri = ReflectionUtil.readValue(method, strings[4]);
                    if (uri instanceof URI)
                        return (URI) uri;

                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug(strings[5] + uri + strings[2]);
                    }
                }
                catch (ReflectionException2 e)
                {
                    if (!e.isSuppressed())
                    {
                        LOGGER.error(strings[1] + method.getClass().getName());
                    }
                }
            }
        }
        return null;
    }

    // ========================= helper methods and static fields

    private static final Logger LOGGER;
    private static final String[] strings;
    static
    {
        strings = new String[]
                {xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars(""))};
        LOGGER = Logger.getLogger(xorDecode(toXorChars("")));
    }

    private static char[] toXorChars(String s)
    {
        char[] cc = s.toCharArray();
        if (cc.length == 1) cc[0] ^= 0x3d;
        return cc;
    }

    // Each character is XORed with a key that cycles every five positions.
    private static String xorDecode(char[] cc)
    {
        for (int c = 0, cLen = cc.length; c < cLen; c++)
        {
            int key;
            switch (c % 5)
            {
                case 0: key = 21; break;
                case 1: key = 30; break;
                case 2: key = 58; break;
                case 3: key = 127; break;
                default: key = 61; break;
            }
            cc[c] ^= key;
        }
        return new String(cc).intern();
    }
}
