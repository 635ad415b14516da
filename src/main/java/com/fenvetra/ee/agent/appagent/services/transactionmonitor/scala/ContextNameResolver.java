/*
 * Resolves a correlation key for a request by reflection: it reads a named field on the request
 * and, only if that is null, loads a class through the request's class loader, calls a static
 * no-argument method on it and reads a named field from the non-null result. The lookup names and
 * the debug message come from a table filled once at class load. Failures in the fallback path are
 * logged at debug and yield null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletCorrelationResolver;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class ContextNameResolver implements ServletCorrelationResolver {

    private static final String[] decodedStrings;

    static {
        String[] strings = new String[5];
        strings[0] = xorDecode("");
        strings[1] = xorDecode("");
        strings[2] = xorDecode("");
        strings[3] = xorDecode("");
        strings[4] = xorDecode("");
        decodedStrings = strings;
    }

    @Override
    public String resolveCorrelationKey(Logger logger, Object request) {
        String applicationName = (String) ReflectionUtil.getFieldValue(request, decodedStrings[0]);
        if (applicationName == null) {
            try {
                // Loading through the request's class loader, with initialization, lets the lookup
                // see the application's classes rather than those visible to this class's loader.
                Class<?> entryPointClass = Class.forName(decodedStrings[3], true, request.getClass().getClassLoader());
                Method contextMethod = entryPointClass.getMethod(decodedStrings[4]);
                // The receiver is null, so the looked-up method must be static.
                Object transContext = contextMethod.invoke(null);
                if (transContext != null) {
                    applicationName = (String) ReflectionUtil.getFieldValue(transContext, decodedStrings[1]);
                }
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(decodedStrings[2], e);
                }
            }
        }
        return applicationName;
    }

    // Strings are stored XOR-encoded with a five-value rolling key
    private static String xorDecode(String encoded) {
        // Each char is XORed with a key chosen by its index mod 5; for example, index 7 gives 7 %
        // 5 = 2 and so key 86.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
