/*
 * Supplies the same fixed detail for every intercepted call, whatever its arguments; the name must
 * be passed explicitly because the inherited resolveName throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * Logger interceptor that always resolves the same detail.
 */
public class LoggerNameInterceptor extends AbstractUnsupportedLoggerInterceptor
{
    public LoggerNameInterceptor()
    {

    }

    /**
     * Built once at class load; decodeChars XORs each char with one of five keys chosen by its
     * position.
     */
    private static final String string = decodeChars("".toCharArray());

    @Override
    protected String resolveDetail(Object target, String entryPointType, String methodName, Object[] params, int index)
    {
        // This value is never null, so once a name is given, createExitCallDetailed always gets
        // past the detail check.
        return string;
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
                    key = 25;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 80;
                    break;
            }
            buf[i] ^= (char) key;
        }
        return new String(buf).intern();
    }
}
