/*
 * Static helpers for servlet requests. shouldSkip decides whether a request is left out: by its
 * operation name, by an interface its target type implements, or by a class that type extends.
 * getRequestKey maps the target class name to a key through ClassNameResolver and can log the
 * mapping. All names compared against come from the decoded table.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ClassNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

class RequestFilterHelper {
    private static final String[] decoded;

    RequestFilterHelper() {
    }

    static boolean shouldSkip(HttpRequestData request) {
        // The checks short-circuit in order, and getOperationName must not return null because
        // equals is called on it.
        return request.getOperationName().equals(decoded[4]) || ReflectionUtil.implementsInterface(request.getTargetType(), decoded[2]) || ReflectionUtil.extendsClass(request.getTargetType(), decoded[3]);
    }

    static String getRequestKey(HttpRequestData request, Logger log, boolean log2) {
        if (log2) {
            // When logging is on, ClassNameResolver.resolve runs twice: once for the message and
            // once for the result.
            log.debug(decoded[0] + request.getTargetClassName() + decoded[1] + ClassNameResolver.resolve(request.getTargetClassName()));
        }
        return ClassNameResolver.resolve(request.getTargetClassName());
    }

    // decodes the XOR-masked string table
    static {
        // There are five entries, indexed 0 to 4 by the two methods above.
        String[] stringArray = new String[5];
        String[] encoded = new String[]{"", "", "", "", ""};
        for (int n = 0; n < encoded.length; ++n) {
            char[] cArray = encoded[n].toCharArray();
            for (int c2 = 0; c2 < cArray.length; ++c2) {
                cArray[c2] = (char)(cArray[c2] ^ (c2 % 5 != 0 ? (c2 % 5 != 1 ? (c2 % 5 != 2 ? (c2 % 5 != 3 ? 92 : 72) : 66) : 35) : 59));
            }
            stringArray[n] = new String(cArray).intern();
        }
        decoded = stringArray;
    }

}
