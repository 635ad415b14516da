/*
 * Describes outgoing Apache HTTP calls by reading values from the intercepted object and the
 * request in the first argument slot. resolveExitCall asks the intercepted object for a selector,
 * gets a URI from the selector and the host from that URI, reads a path and a port straight from
 * the selector, and takes the method and path from the request. A reflection failure is logged
 * unless it was already logged, and the method then returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallNaming;
import com.fenvetra.ee.agent.util.Log4jDebugAdapter;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ApacheHttpInterceptor
    extends AbstractHttpInterceptor2
{
    private static final Logger logger;
    private static final int interceptorId;
    private static final String name;
    private static final String description;

    static {
        // There are eight slots because resolveExitCall uses indices 0 through 7.
        String[] ds = new String[8];
        description = decodeString(toCharBuffer(""));
        name = decodeString(toCharBuffer(""));
        ds[0] = decodeString(toCharBuffer(""));
        ds[1] = decodeString(toCharBuffer(""));
        ds[2] = decodeString(toCharBuffer(""));
        ds[3] = decodeString(toCharBuffer(""));
        ds[4] = decodeString(toCharBuffer(""));
        ds[5] = decodeString(toCharBuffer(""));
        ds[6] = decodeString(toCharBuffer(""));
        ds[7] = decodeString(toCharBuffer(""));
        decodedStrings = ds;

        logger = Logger.getLogger(decodeString(toCharBuffer("")));

        // Taken from the constant's ordinal, so it depends on the order of
        // FastInterceptorClassRegistry.Id.
        interceptorId = FastInterceptorClassRegistry.Id.ApacheHTTPTransactionDecorator.ordinal();
    }

    public ApacheHttpInterceptor()
    {
        super(new Log4jDebugAdapter(logger), new ExitCallNaming());
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }

    @Override
    protected Object getFallbackTarget(Object[] methodData)
    {
        // This uses the first argument slot, whereas the Http4 variant uses the second.
        return methodData[0];
    }

    @Override
    protected ExitCallInfo2 resolveExitCall(Object object, String methodName, String methodDesc, Object[] methodData)
    {
        try
        {
            final Object selector = ReflectionUtil.callMethod(object, decodedStrings[4]);
            // Each hop runs only when the previous result is non-null, so a missing selector or
            // URI leaves remoteHost null.
            final Object uri = selector != null ? ReflectionUtil.callMethod(selector, decodedStrings[6]) : null;
            final String remoteHost = uri != null ? (String)ReflectionUtil.callMethod(uri, decodedStrings[5]) : null;

            // Unlike the host chain, this call and the port call are not guarded by a null check
            // on selector.
            final String remotePath = (String)ReflectionUtil.callMethod(selector, decodedStrings[2]);
            // String.valueOf makes this accept an Integer or a String result. A null or
            // non-numeric value throws NumberFormatException, which the catch below does not
            // handle.
            final int remotePort = Integer.parseInt(String.valueOf(ReflectionUtil.callMethod(selector, decodedStrings[3])));

            final Object uriRequest = methodData[0];
            // The casts throw ClassCastException if the accessor returns something other than a
            // String.
            final String method = (String)ReflectionUtil.callMethod(uriRequest, decodedStrings[1]);
            final String path = (String)ReflectionUtil.callMethod(uriRequest, decodedStrings[7]);
            // The arguments are passed in the order host, selector path, port, method, request
            // path.
            return new ExitCallInfo2(remoteHost, remotePath, remotePort, method, path);
        }
        catch (ReflectionException2 r)
        {
            if (!r.isLogged())
            {
                logger.error(decodedStrings[0], r);
            }
            return null;
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    /**
     * Only a one-character input gets the extra XOR with 19, and longer arrays are returned as
     * they are.
     */
    private static char[] toCharBuffer(final String encoded)
    {
        char[] array = encoded.toCharArray();
        if (array.length == 1)
        {
            array[0] = (char)(array[0] ^ 19);
        }
        return array;
    }

    // XOR-decodes the characters with a repeating five-character key
    private static String decodeString(final char[] array)
    {
        // Each position is XORed with the key chosen by i2 % 5, changing the array in place, so
        // index 3 uses case 3 and index 9 uses the default case.
        for (int i2 = 0, length2 = array.length; i2 < length2; i2++)
        {
            final char[] array2 = array;
            final int n = i2;
            final char c = array2[n];
            final char c2;
            switch (i2 % 5)
            {
                case 0:
                {
                    c2 = 'I';
                    break;
                }
                case 1:
                {
                    c2 = 'U';
                    break;
                }
                case 2:
                {
                    c2 = 'S';
                    break;
                }
                case 3:
                {
                    c2 = '>';
                    break;
                }
                default:
                {
                    c2 = '\u0013';
                    break;
                }
            }
            array2[n] = (char)(c ^ c2);
        }
        // Interned, so equal decoded values share one instance.
        return new String(array).intern();
    }
    private static final String[] decodedStrings;
}
