/*
 * Before an intercepted Synapse NIO method runs, copies a correlation header from the invoked
 * controller's session into the listener passed as the first argument. The chain is walked by
 * reflection: a controller field gives the session, a one-argument call on the session gives its
 * context, a field of that gives the message context, and a field of that gives the header string.
 * That header is then passed with its key to a two-argument method on the listener. Each missing
 * link is logged as a warning and ends the hook, which always returns null and does nothing at
 * method end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ReflectiveServiceInfo;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SynapseNioDecoratorInterceptor extends AbstractInterceptor
{

    private static final int interceptorId;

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

    private static final Logger logger;

    /**
     * The single argument passed to the session's context lookup. It is built per instance from
     * decodedStrings[10], which the static initializer sets before any instance exists.
     */
    private final Object[] defaultArgs = new Object[] { decodedStrings[10] };

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObj, String className, String methodName, Object[] paramValues, int methodHashCode)
    {
        Object controller = invokedObj;
        // A null invoked object or an empty parameter list leaves no controller or listener to
        // work with, so each case logs a warning and returns null.
        if (controller == null)
        {
            logger.warn(decodedStrings[8]);
            return null;
        }
        if (paramValues == null || paramValues.length == 0)
        {
            logger.warn(decodedStrings[3]);
            return null;
        }

        try
        {
            // Reads the session from the controller field named by decodedStrings[4].
            Object session = ReflectionUtil.getFieldValue(controller, 
            		decodedStrings[4]);
            if (session == null)
            {
                logger.warn(decodedStrings[5]);
                return null;
            }

            // Looks up the session context through the method named by decodedStrings[6], passing
            // defaultArgs as its only argument.
            Object sessionContext = ReflectionUtil.invokeMethodWithArgs(session, 
            		decodedStrings[6],
                    ReflectConstants.SINGLE_ARG_TYPES, defaultArgs);
            if (sessionContext == null)
            {
                logger.warn(decodedStrings[7]);
                return null;
            }

            Object axiorMessageContext = ReflectionUtil.getFieldValue(
            			sessionContext, decodedStrings[0]);

            // decodedStrings[9] serves both as the field name read here and as the key passed to
            // the listener below, so the header keeps its name across the hop.
            String headerVal = (String) ReflectiveServiceInfo.readField(
            			axiorMessageContext, decodedStrings[9]);
            Object messageListener = paramValues[0];

            // Calls the two-argument method named by decodedStrings[2] on the first parameter with
            // that key and value. A null header value is passed through as is.
            ReflectionUtil.invokeMethodWithArgs(messageListener, decodedStrings[2],
                    ReflectConstants.TWO_ARG_TYPES,
                    new Object[] { decodedStrings[9], headerVal });
        }
        catch (ReflectionException2 e)
        {
            // Reflection errors flagged as log-suppressed are swallowed without output; others
            // become warnings. In both cases the method still returns null.
            if (!e.isLogSuppressed())
            {
                logger.warn(decodedStrings[1], e);
            }
        }

        // Always null, so the hook keeps no state for an end callback.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object invokedObj, Object obj, 
    		String className, String methodName, Object[] paramValues, 
    		Throwable thrown, Object returnValue, int methodHashCode)
    {
        // Do nothing
    }

    private static final String name;
    private static final String description;
    
    private static final String[] decodedStrings;

    static 
    {
        // Fills every decodedStrings slot before setting interceptorId and logger. The instance
        // field defaultArgs depends on slot 10 being set here.
        decodedStrings = new String[11];
        description = (xorDecode(
        		toXorChars("")));
        
        name = (xorDecode(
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

        decodedStrings[5] = 
        		
        		(xorDecode(
        				toXorChars("")));

        decodedStrings[6] = 
        		
        		(xorDecode(
        				toXorChars("")));

        decodedStrings[7] = 
        		
        		(xorDecode(
        				toXorChars("")));

        decodedStrings[8] = 
        		
        		(xorDecode(
        				toXorChars("")));

        decodedStrings[9] = 
        		
        		(xorDecode(
        				toXorChars("")));

        decodedStrings[10] = 
        		
        		(xorDecode(
        				toXorChars("")));

        interceptorId = FastInterceptorClassRegistry.Id.SynapseHttpNioDecorator.ordinal();
        logger = Logger.getLogger((xorDecode(
        		toXorChars(
        				""))));
    }

    /**
     * A one-character input is first XORed with 0x44; other lengths are returned untouched.
     */
    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (chars[0] ^ 0x44);
        }

        return chars;
    }

    /**
     * Applies the key for index modulo 5 in place; for example, index 3 uses the case 3 key and
     * index 5 wraps to case 0. The string is interned.
     */
    private static String xorDecode(char[] chars)
    {
        for (int i = 0, length = chars.length; i < length; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] = (char) (chars[i] ^ 0x2b);
                    break;

                case 1:
                    chars[i] = (char) (chars[i] ^ 0x37);
                    break;

                case 2:
                    chars[i] = (char) (chars[i] ^ 0xd);
                    break;

                case 3:
                    chars[i] = (char) (chars[i] ^ 0x57);
                    break;

                default:
                    chars[i] = (char) (chars[i] ^ 0x44);
                    break;
            }
        }
        return new String(chars).intern();
    }
}
