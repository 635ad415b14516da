/*
 * Reads an array out of a target by following two named fields with reflection and converting the
 * final value. getArray first reads fieldNames[1] from the target, then fieldNames[0] from that
 * result. It passes the inner value to ObjectArrayConverter.toArray with the requested element
 * type.
 */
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

    public static <T> T[] getArray(Logger logger, Object target, Class<T> elementType)
    {
      int stateFlag = AgentFlags.stateFf;
        // The outer field is fieldNames[1]; reading fieldNames[0] first would look in the wrong
        // object.
        Object value = ReflectionUtil.getFieldValue(logger, target, fieldNames[1]);
        value = ReflectionUtil.getFieldValue(logger, value, fieldNames[0]);
        Object[] array = ObjectArrayConverter.toArray(logger, value, elementType);
        if (stateFlag != 0)
          AgentFlags.stateA = !AgentFlags.stateA;
        // The cast to T[] is unchecked under erasure, so a wrong array type fails only where the
        // caller assigns or uses the result.
        return (T[])array;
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
