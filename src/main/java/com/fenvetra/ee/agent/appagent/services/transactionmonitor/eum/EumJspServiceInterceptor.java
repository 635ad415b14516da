package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class EumJspServiceInterceptor extends AbstractInterceptor

{
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    private static final String[] names = {decodeString(toXorChars("")), decodeString(toXorChars(""))};

    public EumJspServiceInterceptor()
    {
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int trackingId)
    {
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, int trackingId)
    {
    }

    public int getInterceptorId()
    {
        return FastInterceptorClassRegistry.Id.EUMJspServiceMarker.ordinal();
    }

    public String getName()
    {
        return names[0];
    }

    public String getDescription()
    {
        return names[1];
    }

    public boolean shouldCallOnMethodEnd()
    {
        return false;
    }

    private static char[] toXorChars(String string)
    {
        char[] chars = string.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (chars[0] ^ 93);
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
