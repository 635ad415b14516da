/*
 * Reports Log4J logger calls as errors. The name is taken from the first argument of the call, and
 * the detail is one of two fixed texts chosen by the called method's name; for any other method it
 * is null, so no error is made. A static disabled flag, set through setDisabled, stops names from
 * being resolved, and with them every report. The texts, the class logger and the identity strings
 * are built at class load by decodeChars, with toCharBuffer adjusting one-character inputs first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * This class is responsible for intercepting method calls made against the Log4J Logger API.
 * The name of the error is the first argument of the call; the detail depends on the called method.
 */
public class Log4jLoggerMessageInterceptor extends AbstractLoggerInterceptor2
{
    /**
     * Class logger.
     */
    private static final Logger logger = Logger.getLogger(decodeChars(toCharBuffer("")));

    /**
     * Name of this interceptor
     */
    private static final String name = decodeChars(toCharBuffer(""));

    /**
     * Description of this interceptor
     */
    private static final String description =decodeChars(toCharBuffer(""));

    /**
     * Interceptor ID
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.Log4jLoggerMessageInterceptor.ordinal();

    /**
     * if <code>true</code> no name is resolved any more.
     */
    private static boolean disabled = false;

    /**
     * A String first argument is returned as is. Any other non-null object uses toString; if that
     * throws, the failure is logged and the fixed fallback name is used, as it is for a null
     * argument. An empty params array throws here.
     */
    @Override
    protected String resolveName(Object target, String methodName, Object[] params, int index)
    {
        if (disabled)
            return null;
        Object o = params[0];
        if (o != null)
        {
            if (o instanceof String)
            {
                return (String)o;
            }
            else
            {
                try
                {
                    return o.toString();
                }
                catch (Throwable t)
                {
                    logger.error(strings[0], t);
                }
            }
        }

        return strings[1];
    }

    /**
     * Method names are compared ignoring case; any name other than the two known ones returns
     * null.
     */
    @Override
    protected String resolveDetail(Object target, String entryPointType, String methodName, Object[] params, int index)
    {
        if(methodName.equalsIgnoreCase(strings[3])) {
            return strings[2];
        }
        if(methodName.equalsIgnoreCase(strings[5])) {
            return strings[4];
        }

        return null;
    }

    /**
     * Uses the inherited rule: a Throwable's message, or the object's text.
     */
    @Override
    protected String extractMessageFromObject(Object target, Object[] params)
    {
        return extractMessage(target);
    }

    /**
     * Turns this interceptor off or on.
     * @param disabled1
     */
    public static void setDisabled(boolean disabled1)
    {
        Log4jLoggerMessageInterceptor.disabled = disabled1;
    }


    /**
     * Returns name of this interceptor.
     *
     * @return String
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns description of this interceptor.
     *
     * @return String
     */
    public String getDescription()
    {
        return description;
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    /**
     * One-character inputs get an extra XOR with 0x08 before decodeChars. Position 0 is then XORed
     * again with 0x63, so the net change is 0x08 ^ 0x63 = 0x6B. Longer inputs are passed on
     * unchanged.
     */
    private static char[] toCharBuffer(final String input)
    {
        final char[] charBuffer = input.toCharArray();
        if (charBuffer.length == 1)
            charBuffer[0] ^= 0x08;
        return charBuffer;
    }

    /**
     * Each char is XORed in place with a key picked by its position modulo 5, e.g. position 3 uses
     * 0x31.
     */
    private static String decodeChars(final char[] keys)
    {
        final int keyCount=keys.length;
        char[] keyChars = keys;

        for (int i = 0, n= keyCount; i < n; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 0x63;
                    break;
                case 1:
                    key = 0x67;
                    break;
                case 2:
                    key = 0x77;
                    break;
                case 3:
                    key = 0x31;
                    break;
                default:
                    key = 0x08;
                    break;
            }
            keyChars[i] ^= (char) key;
        }
        return new String(keyChars).intern();
    }

    /**
     * Static initializers run in source order, so this array is filled after logger, name and
     * description; none of those three reads it.
     */
    private static final String[] strings;
	static {
		String[] string = new String[6];
		string[0] = decodeChars(toCharBuffer(""));
		string[1] = decodeChars(toCharBuffer(""));
		string[2] = decodeChars(toCharBuffer(""));
		string[3] = decodeChars(toCharBuffer(""));
		string[4] = decodeChars(toCharBuffer(""));
		string[5] = decodeChars(toCharBuffer(""));
		strings = string;
	}
}
