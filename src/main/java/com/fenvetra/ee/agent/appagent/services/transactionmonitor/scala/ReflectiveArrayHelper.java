package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveArrayHelper
{
    private static final String[] fieldNames;

    static
    {
        String[] arrayOfString = new String[2];
        arrayOfString[0] = decode("");
        arrayOfString[1] = decode("");
        fieldNames = arrayOfString;
    }

    public static <T> T[] getArray(Logger paramLogger, Object paramObject, Class<T> paramClass)
    {
      int ff = AgentFlags.stateFf;
        Object localObject = ReflectionUtil.getFieldValue(paramLogger, paramObject, fieldNames[1]);
        localObject = ReflectionUtil.getFieldValue(paramLogger, localObject, fieldNames[0]);
        Object[] arrayOfObject = ObjectArrayConverter.toArray(paramLogger, localObject, paramClass);
        if (ff != 0)
          AgentFlags.stateA = !AgentFlags.stateA;
        return (T[])arrayOfObject;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String paramString)
    {
        char[] arrayOfChar = paramString.toCharArray();
        int i = arrayOfChar.length;
        for (int j = 0; j < i; j++)
            arrayOfChar[j] = (char)(arrayOfChar[j] ^ (j % 5 == 0 ? 34 : j % 5 == 1 ? 33 : j % 5 == 2 ? 59 : j % 5 == 3 ? 27 : 66));
        return new String(arrayOfChar).intern();
    }
}
