/*
 * At the start of the intercepted builder call, attaches a listener to the MongoDB options builder
 * through reflection. The listener class and its interface are both resolved in the builder's own
 * class loader, so the parameter type matches the method on the builder. Every failure is logged
 * and swallowed, so the application's call goes on either way. The end hook and the returned state
 * are unused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/*
 * Registers a listener instance on the intercepted options builder. The listener
 * class is taken from the application's class loader, or loaded into it when absent.
 */
public class MongoDBOptionsBuilderInterceptor extends AbstractInterceptor implements InterceptorRegistrar
{
    /**
     * One loader helper per interceptor instance, used only when the listener class is not already
     * visible.
     */
    private final MongoDBListenerClassLoader listenerFactory = new MongoDBListenerClassLoader();
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    private static final Logger logger;


    public Object onMethodBeginTracked(Object optionsBuilder, String optionsBuilderClass, String addListenerName, Object[] args, int ordinal)
    {
        boolean isThere = true;
        // If the builder came from the bootstrap loader this is null, and Class.forName then
        // searches the bootstrap loader.
        ClassLoader appLoader = optionsBuilder.getClass().getClassLoader();
        Class<?> clazz = null;
        try
        {
            // Passing false looks the class up without running its static initializer.
            clazz = Class.forName(messages[2], false, appLoader);
        }
        catch (ClassNotFoundException t)
        {
            isThere = false;
        }
        try
        {
            // Defines the listener class in appLoader against the interface named by messages[0].
            if (!isThere) clazz = listenerFactory.loadListenerClass(appLoader, messages[2], messages[0]);
            // Needs an accessible no-argument constructor. Any failure here lands in the Throwable
            // branch.
            Object listener = clazz.newInstance();
            // Resolving the interface in the same loader lets invokeMethod match the builder
            // method whose parameter is that type.
            Class appIface = Class.forName(messages[0], false, appLoader) ;
            ReflectionUtil.invokeMethod(optionsBuilder, messages[3], new Class[]{appIface}, new Object[]{listener});
        }
        catch (ReflectionException2 re)
        {
            if (!re.isExpected())
            {
                logger.error(messages[1], re);
            }
        }
        catch (Throwable t)
        {
            logger.error(messages[1], t);
        }

        return null;
    }
    private static final String[] messages;

    /**
     * Nothing to do after the builder call returns.
     */
    public void onMethodEndTracked(Object replFrame, Object eventFrame, String replDescriptor, String eventDescriptor, Object[] instrumentedMethodName, Throwable args, Object constructorObject, int ordinal)
    {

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
     * A one-character input is XORed with 81 before decoding.
     */
    private static char[] stringToChars(String aStr)
    {
        char[] charArray = aStr.toCharArray();
        if (charArray.length == 1) charArray[0] ^= 81;
        return charArray;
    }

    /**
     * Position-keyed XOR (117, 62, 11, 46, 81 by index modulo 5), done in place, and the result is
     * interned.
     */
    private static String decodeString(char[] charArray)
    {
        int len = charArray.length;
        for(int i  = 0; i < len; i++)
        switch (i % 5)
        {
        case 0 : charArray[i] ^= 117; break;
        case 1 : charArray[i] ^= 62; break;
        case 2 : charArray[i] ^= 11; break;
        case 3 : charArray[i] ^= 46; break;
        default : charArray[i] ^= 81;
        }
        return new String(charArray).intern();
    }

    /**
     * Four messages, then the logger, then the registry ordinal.
     */
    static
    {
        String[] msgs = new String[4];
        name = decodeString(stringToChars(""));
        description = decodeString(stringToChars(""));
        msgs[0] = decodeString(stringToChars(""));
        msgs[1] = decodeString(stringToChars(""));
        msgs[2] = decodeString(stringToChars(""));
        msgs[3] = decodeString(stringToChars(""));
        messages = msgs;

        logger = Logger.getLogger(decodeString(stringToChars("")));

        interceptorId = FastInterceptorClassRegistry.Id.MongoDBOptionsBuilderInterceptor.ordinal();
    }
}
