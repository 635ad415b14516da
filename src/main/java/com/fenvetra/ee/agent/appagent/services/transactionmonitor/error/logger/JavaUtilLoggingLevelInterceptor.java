/*
 * Reports java.util.logging records by level. The record is the first argument of the intercepted
 * call. SEVERE and WARNING each map to their own fixed detail, and every other level yields null,
 * so createExitCallDetailed reports nothing. The name must come from the caller, since the
 * inherited resolveName throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Resolves the detail from the level of the intercepted {@link LogRecord}; only SEVERE and WARNING records are reported.
 */
public class JavaUtilLoggingLevelInterceptor extends AbstractUnsupportedLoggerInterceptor
{
    private static final String[] strings;
    static {
        String[] string = new String[2];
        string[0] = decodeChars("".toCharArray());
        string[1] = decodeChars("".toCharArray());
        strings = string;
    }

    @Override
    protected String resolveDetail(Object target, String entryPointType, String methodName, Object[] params, int index)
    {
        // Assumes a LogRecord as the first argument; an empty array or an argument of another type
        // fails here with an exception rather than returning null.
        LogRecord record = (LogRecord) params[0];
        Level level = record.getLevel();
        // Level.equals compares the numeric level value, so a custom level with the same value as
        // SEVERE or WARNING also matches.
        if (level.equals(Level.SEVERE))
        {
            return strings[0];
        }
        if (level.equals(Level.WARNING))
        {
            return strings[1];
        }
        return null;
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
                    key = 81;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 81;
                    break;
            }
            buf[i] ^= (char) key;
        }
        return new String(buf).intern();
    }
}
