/*
 * Reads a boolean field from a recorder object and calls a two-argument method on a request
 * object, both by reflection through ReflectionUtil, with the field and method names held in
 * strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpValueSource;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

public class RequestReflection {


    private static final String[] strings = {decode(toChars("")), decode(toChars(""))};

    /**
     * The field value is cast to Boolean and unboxed, so the field must hold a Boolean.
     */
    public static boolean readFlag(Object recorder) throws ReflectionException2 {
        return (Boolean) ReflectionUtil.getFieldValue(recorder, strings[0]);

    }

    public static void writeValue(String attrName, Object request, HttpValueSource value) throws ReflectionException2 {
        // The method is looked up on the request's runtime class and called with the attribute
        // name and the value source's current value, using ReflectConstants.INVOKE_OPTIONS.
        ReflectionUtil.invokeMethod(request.getClass(), request, strings[1], ReflectConstants.INVOKE_OPTIONS, new Object[]{attrName, value.getValue()});
    }
    
	/**
	 * Returns the characters unchanged; unlike its siblings, this toChars has no extra step for
	 * one-character input.
	 */
	private static char[] toChars(String encoded) {
		return encoded.toCharArray();
	}

	/**
	 * XORs in place with the repeating key 13, 4, 7, 9, 50, chosen by index % 5, and interns the
	 * result.
	 */
	private static String decode(char[] as) {
		char[] chars = as;
		int n;
		for (int index = 0; (n = as.length) > index; ++index) {
			char c = as[index];
			int d;
			switch (index % 5) {
			case 0:
				d = 13;
				break;
			case 1:
				d = 4;
				break;
			case 2:
				d = 7;
				break;
			case 3:
				d = 9;
				break;
			default:
				d = 50;
			}
			chars[index] = (char) (c ^ d);
		}
		return new String(chars).intern();
	}
}
