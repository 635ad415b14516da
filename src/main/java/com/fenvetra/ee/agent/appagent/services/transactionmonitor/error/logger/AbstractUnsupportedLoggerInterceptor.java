/*
 * Base for logger interceptors that supply only a detail: the identity methods and the name and
 * message hooks all throw IllegalStateException, leaving resolveDetail to subclasses. Because
 * resolveName throws, these interceptors only work through createExitCallDetailed with a non-null
 * explicit name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * Base class for logger interceptors that only resolve a detail; the other operations are unsupported.
 */
public abstract class AbstractUnsupportedLoggerInterceptor extends AbstractLoggerInterceptor2
{
    private static final String[] strings;
    static {
        String[] string = new String[2];
        string[0] = decodeChars("".toCharArray());
        string[1] = decodeChars("".toCharArray());
        strings = string;
    }

    /**
     * Id, name and description are not available at this level, and all three fail with the same
     * message.
     */
    public int getInterceptorId()
    {
        throw new IllegalStateException(strings[1]);
    }

    public String getName()
    {
        throw new IllegalStateException(strings[1]);
    }

    public String getDescription()
    {
        throw new IllegalStateException(strings[1]);
    }

    /**
     * This is reached only when createExitCallDetailed gets a null explicit name; the exception
     * then leaves that method before any record is created.
     */
    @Override
    protected String resolveName(Object target, String methodName, Object[] params, int index)
    {
        throw new IllegalStateException(strings[0]);
    }



    @Override
    protected String extractMessageFromObject(Object o, Object[] objects)
    {
        throw new IllegalStateException(strings[0]);
    }

    /**
     * Uses the same position-based XOR scheme as the parent's decodeChars, with its own five keys;
     * the input array is overwritten.
     */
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
                    key = 5;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 71;
                    break;
            }
            buf[i] ^= (char) key;
        }
        return new String(buf).intern();
    }

}
