package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * This class is responsible for intercepting method calls made against the SLF4J Logger API.
 * <p/>
 * <ol>
 * <li>If the last argument of the call is a Throwable, it is taken as the throwable of the call.</li>
 * <li>The argument before the last one is taken as the message of the call.</li>
 * </ol>
 */
public class Slf4jLoggerExceptionInterceptor extends AbstractLoggerInterceptor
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
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SLF4JLoggerExceptionInterceptor
            .ordinal();

    /**
     * If <code>true</code>, neither message nor throwable is extracted.
     */
    private static volatile boolean disabled = false;

    @Override
    protected String extractMessage(Object target, String methodName, Object[] params, int index)
    {
        if (disabled)
        {
            return null;
        }

        String message = null;

        // the message is the argument before the last one
        if ((params.length >= 2) && (!disabled))
        {
            message = String.valueOf(params[params.length - 2]);
        }
        return message;
    }

    @Override
    protected String extractMessageFromObject(Object target, Object[] params)
    {
        return extractMessage(target);
    }

    @Override
    protected Throwable extractThrowable(Object target, String methodName, Object[] params, int index)
    {
        Throwable caughtThrowable = null;

        if (disabled)
        {
            return null;
        }

        // the throwable, if any, is the last argument
        if (((params.length >= 2)) && (params[params.length - 1] instanceof Throwable))
        {
            caughtThrowable = (Throwable) params[params.length - 1];
        }
        return caughtThrowable;
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Turns this interceptor off or on.
     * @param disabled
     */
    public static void setDisabled(boolean disabled)
    {
        Slf4jLoggerExceptionInterceptor.disabled = disabled;
    }

    private static char[] toCharBuffer(final String input)
    {
        final char[] charBuffer = input.toCharArray();
        if (charBuffer.length == 1)
            charBuffer[0] ^= 0x4E;
        return charBuffer;
    }

    private static String decodeChars(final char[] keys)
    {
        final int keyCount=keys.length;
        char[] keyChars = keys;
        for (int i=0,n=keyCount;i<n;i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 0x68;
                    break;
                case 1:
                    key = 0x19;
                    break;
                case 2:
                    key = 0x31;
                    break;
                case 3:
                    key = 0x1A;
                    break;
                default:
                    key = 0x4E;
                    break;
            }
            keyChars[i] ^= (char) key;
        }
        return new String(keyChars).intern();
    }
}
