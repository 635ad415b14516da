package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * This class is responsible for intercepting method calls made against the Log4J2 Logger API.
 * The name of the error is the message argument of the call; the detail depends on the called method.
 */
public class Log4j2LoggerMessageInterceptor extends AbstractLoggerInterceptor2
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
    private static final String description = decodeChars(toCharBuffer(""));

    /**
     * Interceptor ID
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.Log4j2LoggerMessageInterceptor
            .ordinal();

    /**
     * if <code>true</code> no name is resolved any more.
     */
    private static boolean disabled = false;

    /**
     * Get the interceptor id
     * @return the interceptor id
     */
    public int getInterceptorId()
    {
        return interceptorId;
    }

    /**
     * Get the name of this interceptor.
     * @return String
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the description of this interceptor.
     * @return String
     */
    public String getDescription()
    {
        return description;
    }

    @Override
    protected String resolveName(Object target, String methodName, Object[] params, int index)
    {
        if (disabled)
        {
            return null;
        }
        return extractMessageFromArgs(params, false);
    }

    @Override
    protected String resolveDetail(Object target, String entryPointType, String methodName, Object[] params, int index)
    {
        if(methodName.equalsIgnoreCase(strings[4])) {
            return strings[3];
        }
        else if(methodName.equalsIgnoreCase(strings[5])) {
            return strings[6];
        }
        return null;
    }

    @Override
    protected String extractMessageFromObject(Object target, Object[] params)
    {
        return extractMessage(target);
    }


    /**
     * Takes the message from the last argument, or from the one before it if useIndexTwo is set.
     */
    protected static String extractMessageFromArgs(Object[] params, boolean useIndexTwo)
    {
        int idx = (useIndexTwo) ? 2 : 1;
        if (params.length >= idx)
        {
            Object param1 = params[(params.length - idx)];
            if (param1 instanceof String)
            {
                return (String) param1;
            }
            if (param1 != null && ReflectionUtil.isInstanceOf(param1.getClass(), strings[0]))
            {
                try
                {
                    return (String) ReflectionUtil.callStringMethod(param1, strings[2]);
                }
                catch (ReflectionException2 reflectionException)
                {
                    logger.debug(strings[1], reflectionException);
                    if (!RuntimeFlags.active)
                    {
                        return null;
                    }
                }
            }
            return String.valueOf(param1);
        }
        return null;
    }

    /**
     * Turns this interceptor off or on.
     * @param disabled
     */
    public static void setDisabled(boolean disabled)
    {
        Log4j2LoggerMessageInterceptor.disabled = disabled;
    }

    private static char[] toCharBuffer(final String input)
    {
        final char[] chars = input.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x17;
        return chars;
    }

    private static String decodeChars(final char[] chars)
    {
        final int length=chars.length;
        char[] buf = chars;
        for (int i=0,n=length;i<n;i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 0x73;
                    break;
                case 1:
                    key = 0x1E;
                    break;
                case 2:
                    key = 0x34;
                    break;
                case 3:
                    key = 0x02;
                    break;
                default:
                    key = 0x17;
                    break;
            }
            buf[i] ^= (char) key;
        }
        return new String(buf).intern();
    }

    private static final String[] strings;
	static {
		String[] string = new String[7];
		string[0] = decodeChars(toCharBuffer(""));
		string[1] = decodeChars(toCharBuffer(""));
		string[2] = decodeChars(toCharBuffer(""));
		string[3] = decodeChars(toCharBuffer(""));
		string[4] = decodeChars(toCharBuffer(""));
		string[5] = decodeChars(toCharBuffer(""));
		string[6] = decodeChars(toCharBuffer(""));
		strings = string;
	}
}
