/*
 * Copies end-user-monitoring data into an argument of an intercepted call while the current
 * request is a filter request. On method begin it reads the shared EUMContext from the transaction
 * monitor. If the third argument is present, it calls a (String, Object) method on that argument
 * by reflection twice, once with the context's guid and once with its metadata string. In the
 * other cases it only logs, at trace or debug level depending on what the logger allows. A
 * ReflectionException2 is caught and logged as an error unless it reports itself handled, and
 * nothing happens at method end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class EumVelocityAttributeInterceptor extends AbstractInterceptor
{
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    private static final String[] names = {decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))};

    public EumVelocityAttributeInterceptor()
    {
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int trackingId)
    {
        boolean fast = AgentFlags.flagGd;
        try
        {
            EUMContext ctx = TransactionMonitorService4.getInstance().getEumContext();
            if (ctx.isFilterRequest())
            {
                // Reading index 2 needs at least three arguments. A shorter non-null array throws
                // ArrayIndexOutOfBoundsException, which is not a ReflectionException2 and so
                // leaves the method.
                if (paramValues != null && paramValues[2] != null)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(names[0] + className + "" + methodName);
                    }
                    // The guid is set before the metadata, so if this first reflective call
                    // throws, the second is not attempted.
                    setAttribute(paramValues[2], names[7], ctx.getGuid());
                    setAttribute(paramValues[2], names[4], ctx.appendMetadata((StringBuilder) null).toString());

                    if (!fast) return null;
                }
                if (logger.isTraceEnabled())
                {
                    logger.trace(names[6] + ThreadUtils.describe(Thread.currentThread()));
                    if (!fast) return null;
                }
                // In the filter-request branch, the info message is written only when debug
                // logging is enabled.
                if (!logger.isDebugEnabled()) return null;
                logger.info(names[1]);
                if (!fast) return null;
            }
            // For a request that is not a filter request the method only logs, with thread details
            // at trace level and a message at debug level.
            if (logger.isTraceEnabled())
            {
                logger.trace(names[3] + ThreadUtils.describe(Thread.currentThread()));
                if (!fast) return null;
            }
                if (logger.isDebugEnabled())
                {
                    logger.info(names[5]);
                }
        } catch (ReflectionException2 ex)
        {
            // An exception that reports itself as handled is not logged here.
            if (!ex.isHandled())
            {
                logger.error(names[2]);
            }
        }

        return null;
    }

    public boolean shouldPassParamsToOnMethodBegin()
    {
        // Must stay true, because onMethodBeginTracked reads paramValues[2].
        return true;
    }

    public boolean shouldCallOnMethodEnd()
    {
        return false;
    }

    private void setAttribute(Object target, String name, Object value)
            throws ReflectionException2
    {
        // Declared to throw ReflectionException2, which onMethodBeginTracked catches around both
        // calls.
        ReflectionUtil.invokeMethod(target, names[10], new Class[]{String.class, Object.class}, new Object[]{name, value});
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, int trackingId)
    {
    }

    public int getInterceptorId()
    {
        // The ordinal of this interceptor's constant in the fast interceptor registry enum.
        return FastInterceptorClassRegistry.Id.EUMVelocityAttributeBindInterceptor.ordinal();
    }

    public String getName()
    {
        return names[9];
    }

    public String getDescription()
    {
        return names[8];
    }

    private static char[] toXorChars(String string)
    {
        // Only a one-character string is changed here, XORed with 7 and then again with 100 at
        // index 0 in decodeString.
        char[] chars = string.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (chars[0] ^ 7);
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        // Keys cycle 100, 114, 35, 82, 7 by index modulo 5: index 3 takes 82, and index 8 also
        // takes 82. The result is interned.
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
