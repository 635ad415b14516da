/*
 * Around an intercepted Synapse server worker method, starts a correlated transaction from a
 * header carried by the request and ends it afterwards. The begin hook reflects from the worker to
 * a message context and reads a header property. When that header is a String and correlation is
 * enabled, the hook asks AgentContext to start correlation, and it returns a Byte of 1 only if
 * that start succeeded. The end hook, which this interceptor requests, calls endCorrelation
 * whenever the invoked object is non-null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SynapseServerWorkerInterceptor extends AbstractInterceptor
{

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

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    /**
     * Singleton agent context captured at construction. Both hooks call into it, so start and end
     * reach the same instance.
     */
    private final AgentContext monitor = AgentContext.getInstance();

    @Override
    public Object onMethodBeginTracked(Object invokedObj, String className, String methodName, Object[] paramValues, int methodHashCode)
    {
        boolean valid = false;
        Object messageContext;
        if (invokedObj != null)
        {
            try
            {
                // Calls the no-argument method named by decodedStrings[2] on the worker to fetch
                // its message context.
                messageContext = ReflectionUtil.invokeMethod(invokedObj, decodedStrings[2]);
                if (messageContext != null)
                {
                    // If the fetched object's class name contains decodedStrings[1], the header is
                    // read from that object; otherwise it is read from the worker itself, because
                    // messageContext is set to invokedObj either way.
                    if(ReflectionUtil.getClassName(messageContext).contains(decodedStrings[1]))
                        invokedObj = messageContext;
                    messageContext = invokedObj;
                    Object headerVal = ReflectionUtil.readProperty(messageContext, decodedStrings[0]);
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(decodedStrings[4] + headerVal);
                    }
                    // A non-String header or disabled correlation leaves valid false, so no
                    // correlation is started.
                    if (headerVal != null && (headerVal instanceof String) && monitor.isCorrelationEnabled())
                    {
                        valid = monitor.startCorrelation((String) headerVal);
                    }
                }
            }
            catch (ReflectionException2 e)
            {
                // Reflection failures are only visible at debug level, and the hook then returns
                // null.
                if (logger.isDebugEnabled())
                {
                    logger.debug(decodedStrings[3], e);
                }
            }
        }

        // The conditional boxes to Byte: 1 when correlation began, null otherwise.
        return (valid ? ((byte) 1) : null);
    }

    private static final String name;
    private static final String description;
    private static final String[] decodedStrings;

    static {
        decodedStrings = new String[5];
        name = (xorDecode(
                toXorChars("")));

        description = (xorDecode(
                toXorChars("")));

        decodedStrings[0] =

                (xorDecode(
                        toXorChars("")));

        decodedStrings[1] =

                (xorDecode(
                        toXorChars("")));

        decodedStrings[2] =

                (xorDecode(
                        toXorChars("")));

        decodedStrings[3] =

                (xorDecode(
                        toXorChars("")));

        decodedStrings[4] =

                (xorDecode(
                        toXorChars("")));

        interceptorId = FastInterceptorClassRegistry.Id.SynapseServerWorkerCorrelationInterceptor.ordinal();
        logger = Logger.getLogger((xorDecode(
                toXorChars(
                        ""))));
    }

    @Override
    public void onMethodEndTracked(Object invokedObj, Object obj, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, int methodHashCode)
    {
        // endCorrelation runs for every non-null invoked object, whether or not the begin hook
        // started a correlation.
        if (invokedObj != null)
        {
            monitor.endCorrelation();
        }
    }

    /**
     * Pre-XORs the only character of a one-character string; other inputs are returned as is.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x39);
        }

        return chars;
    }

    /**
     * XORs in place with the key for index modulo 5, so index 8 uses the case 3 key, then interns
     * the result.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 9);
                    break;

                case 1:
                    chars[i] = (char) (chars[i] ^ 81);
                    break;

                case 2:
                    chars[i] = (char) (chars[i] ^ 58);
                    break;

                case 3:
                    chars[i] = (char) (chars[i] ^ 103);
                    break;

                default:
                    chars[i] = (char) (chars[i] ^ 57);
                    break;
            }
        }
        return new String(chars).intern();
    }

    /**
     * Assigned in the static initializer above. Java permits assigning a blank static final before
     * its declaration as long as it is not read there.
     */
    private static final int interceptorId;

    private static final Logger logger;

}
