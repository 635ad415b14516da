/*
 * After an intercepted Synapse HTTP method returns, writes the current transaction's correlation
 * header into a header object reached by reflection from the message. The begin hook only returns
 * the agent config's current transaction context. The actual work happens in the end hook, which
 * this interceptor asks to be called, and which looks up the transaction context again. Reflection
 * failures are logged as errors rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ReflectiveServiceInfo;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SynapseHttpCorrelationInterceptor2 extends AbstractInterceptor
{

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
     * Captured once when the interceptor is created; both hooks ask it for the current transaction
     * context.
     */
    private final AgentConfig2 monitor = AgentContext.getAgentConfig();

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObj, String className, 
    		String methodName, Object[] paramValues, int methodHashCode)
    {
        // The context is returned to the caller, but the end hook does not use this value; it
        // fetches the context again.
        return monitor.getTransactionContext();
    }

    @Override
    public void onMethodEndTracked(Object invokedObj, 
    		Object obj, String className, String methodName, 
    		Object[] paramValues, Throwable thrown, Object returnValue, 
    		int methodHashCode)
    {

        // A null invoked object skips header writing entirely.
        if (invokedObj == null)
        {
            return;
        }

        TransactionContext2 txContext = this.monitor.getTransactionContext();
        // Without an active transaction nothing is written.
        if (txContext != null)
        {
            try
            {
                String headerVal = txContext.getCorrelationHeader();

                // The obj argument is treated as the message context, and the accessor named by
                // decodedStrings[3] returns its header holder.
                Object axiorMessageContext = obj;
                Object headers = ReflectionUtil.invokeMethod(axiorMessageContext, 
                		decodedStrings[3]);

                // set it on the header
                if (headers != null)
                {
                    // Writes the header value into the holder's field named by decodedStrings[1].
                    // A null holder is skipped without logging.
                    ReflectiveServiceInfo.writeField(headers, 
                    		decodedStrings[1], headerVal);
                }

                if (logger.isDebugEnabled())
                {
                    logger.debug(decodedStrings[2] + headerVal);
                }

            }
            catch (ReflectionException2 re)
            {
                // Only ReflectionException2 is handled here; other runtime exceptions reach the
                // caller.
                logger.error(decodedStrings[0], re);
            }
        }
    }

    private static final String[] decodedStrings = new String[4];
    private static final String name = xorDecode("");
    private static final String description = xorDecode("");

    static
    {
        decodedStrings[0] = xorDecode("");
        decodedStrings[1] = xorDecode("");
        decodedStrings[2] = xorDecode("");
        decodedStrings[3] = xorDecode("");
    }

    private static final int interceptorId = FastInterceptorClassRegistry.Id.SynpaseHttpInterceptor.ordinal();

    /**
     * name is assigned earlier in textual order, so it is already decoded when this logger
     * category is created.
     */
    private static final Logger logger = Logger.getLogger(name);

    /**
     * Cycles through five XOR keys by index modulo 5; for example, index 6 gives 6 % 5 = 1 and
     * uses the case 1 key. The result is interned.
     */
    private static String xorDecode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0, length = chars.length; i < length; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] = (char) (chars[i] ^ 35);
                    break;

                case 1:
                    chars[i] = (char) (chars[i] ^ 28);
                    break;

                case 2:
                    chars[i] = (char) (chars[i] ^ 77);
                    break;

                case 3:
                    chars[i] = (char) (chars[i] ^ 63);
                    break;

                default:
                    chars[i] = (char) (chars[i] ^ 81);
                    break;
            }
        }
        return new String(chars).intern();
    }
}
