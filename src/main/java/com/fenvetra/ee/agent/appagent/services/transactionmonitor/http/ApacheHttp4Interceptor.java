/*
 * Builds exit-call information for outgoing HTTP calls seen by the AbstractHttp4Interceptor hooks,
 * choosing the request object from several places in turn. resolveExitCall takes the first
 * argument slot if it is set, then a two-hop field path read from the second slot, then, for one
 * matching method name, a field of the intercepted object followed by a one-hop inner path. If
 * none of these yields a request, it returns an entry that carries only the URI from resolveUri.
 * Every name, message and field path comes from the static block, so that block must finish before
 * any call resolves.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallNaming;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ApacheHttp4Interceptor
    extends AbstractHttp4Interceptor
{
    /**
     * One logger instance, which is handed to the superclass through LoggerAdapter and also
     * returned by getLogger.
     */
    private static final Logger logger;

    /**
     * The two-element field chain that readFieldPath follows from methodData[1], one field per
     * hop.
     */
    private static final String[] requestPath;
    /**
     * A single-hop field path applied to the object read from the intercepted instance.
     */
    private static final String[] innerPath;

    /**
     * Taken from the constant's ordinal, so reordering FastInterceptorClassRegistry.Id changes
     * this id.
     */
    private static final int interceptorId;
    private static final String name;
    public static final String description;

    /**
     * Runs once when the class loads, and each value passes through toCharBuffer and then
     * decodeString; the array holds 17 entries because resolveExitCall uses indices up to 16.
     */
    static
    {
    	String[] ds = new String[17];
        description = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        name =  ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[0] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[1] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[2] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[3] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[4] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[5] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[6] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[7] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[8] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[9] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[10] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[11] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[12] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[13] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[14] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[15] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        ds[16] = ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer(""));
        // The array is assigned only after every slot has been filled.
        decodedStrings = ds;
        logger = Logger.getLogger(ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer("")));

        requestPath = new String[] { ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer("")),
                ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer("")) };

        innerPath = new String[] { ApacheHttp4Interceptor.decodeString(ApacheHttp4Interceptor.toCharBuffer("")) };

        interceptorId = FastInterceptorClassRegistry.Id.ApacheHTTP4TransactionDecorator.ordinal();
    }

    /**
     * Each instance gets its own ExitCallNaming, but all instances share the static logger.
     */
    public ApacheHttp4Interceptor()
    {
        super(new LoggerAdapter(logger), new ExitCallNaming());
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }

    /**
     * This uses the second argument slot, so methodData must have at least two elements or the
     * access throws ArrayIndexOutOfBoundsException.
     */
    @Override
    protected Object getFallbackTarget(Object[] methodData)
    {
        return methodData[1];
    }

    /**
     * The first non-null request source wins. An ExitCallInfo2 built from the URI alone is the
     * last resort, and null means a reflection failure.
     */
    @Override
    protected ExitCallInfo2 resolveExitCall(Object object, String methodName, String methodDesc, Object[] methodData)
    {
        // The flag is copied once, so every extra debug message in this call sees the same value;
        // it controls only logging, never which request is chosen.
        final boolean altControlFlow = AgentFlags.altControlFlow;
        Object request = null;

        Object target = methodData[0];
        Object methodDatum = methodData[1];
        try
        {
            // A non-null first slot skips all reflection.
            if (target != null)
            {
                if (logger.isDebugEnabled()) logger.debug(decodedStrings[9]);
                return createExitCallInfo(target, methodDatum);
            }

            if (logger.isDebugEnabled()) logger.debug(decodedStrings[7]);
            // This yields null when the chain finds no value, and control then moves to the
            // method-name check.
            request = ReflectionUtil.readFieldPath(methodDatum, requestPath);

            if (request != null)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(decodedStrings[14] + request + decodedStrings[4] + decodedStrings[2]
                            + decodedStrings[1]);
                }
                return createExitCallInfo(request, methodDatum);
            }

            // The constant is the receiver, so a null methodName compares false and does not
            // throw.
            if (decodedStrings[5].equals(methodName))
            {
                if (logger.isDebugEnabled()) logger.debug(decodedStrings[6]);
                // This reads a field of the intercepted object, not of the method arguments.
                request = ReflectionUtil.readField(object, decodedStrings[11]);

                if (request != null)
                {
                    // When this is null, the code below only logs and then falls through to the
                    // URI-only result.
                    Object innerRequest = ReflectionUtil.readFieldPath(request, innerPath);
                    if (innerRequest != null)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(decodedStrings[14] + innerRequest + decodedStrings[4] + decodedStrings[10]
                                    + decodedStrings[16]);
                        }
                        return createExitCallInfo(innerRequest, methodDatum);
                    }
                    else if (logger.isDebugEnabled())
                    {
                        logger.debug(decodedStrings[0]);
                        if (altControlFlow && logger.isDebugEnabled())
                        {
                            logger.debug(decodedStrings[13]);
                        }
                    }
                }
                else if (logger.isDebugEnabled())
                {
                    logger.debug(decodedStrings[13]);
                }

                if (altControlFlow && logger.isDebugEnabled())
                {
                    logger.debug(decodedStrings[12] + methodName + decodedStrings[3]);
                }
            }
            else if (logger.isDebugEnabled())
            {
                logger.debug(decodedStrings[12] + methodName + decodedStrings[3]);
            }

            if (logger.isDebugEnabled())
            {
                logger.debug(decodedStrings[8]);
            }

            // This path is reached when every lookup above returned null.
            String aSyncResolvedUri = resolveUri(methodDatum);
            // The host is empty, the port is -1, and the resolved URI goes in the fourth argument
            // position.
            return new ExitCallInfo2("", null, -1, aSyncResolvedUri, null);
        }
        catch (ReflectionException2 r)
        {
            if (!r.isLogged())
            {
                logger.error(decodedStrings[15], r);
            }
            return null;
        }
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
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

    /**
     * Only a one-character input gets the extra XOR with 116. Longer arrays are returned as they
     * are, for decodeString to transform.
     */
    private static char[] toCharBuffer(final String encoded)
    {
        char[] array = encoded.toCharArray();
        if (array.length == 1)
        {
            array[0] = (char)(array[0] ^ 116);
        }
        return array;
    }

    // XOR-decodes the characters with a repeating five-character key
    private static String decodeString(final char[] array)
    {
        // The array is changed in place, and each position's key depends on i2 % 5, so index 7
        // uses case 2 and index 10 uses case 0.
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
                    c2 = '}';
                    break;
                }
                case 1:
                {
                    c2 = 'S';
                    break;
                }
                case 2:
                {
                    c2 = '[';
                    break;
                }
                case 3:
                {
                    c2 = 'm';
                    break;
                }
                default:
                {
                    c2 = 't';
                    break;
                }
            }
            array2[n] = (char)(c ^ c2);
        }
        // Interning means that equal decoded values share one String instance.
        return new String(array).intern();
    }
    private static final String[] decodedStrings;
}
