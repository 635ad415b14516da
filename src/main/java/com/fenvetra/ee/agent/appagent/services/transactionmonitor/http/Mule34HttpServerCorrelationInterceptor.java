/*
 * Changes where the Mule HTTP server correlation gets its event. Instead of using the first call
 * argument, it reads a field off the intercepted listener object. Beginning correlation,
 * extracting the key and building the entry point all stay in
 * MuleHttpServerCorrelationInterceptor, which calls selectCorrelationSource from both
 * onMethodBeginTracked and createEntryPoint.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class Mule34HttpServerCorrelationInterceptor extends MuleHttpServerCorrelationInterceptor {
    /**
     * The unique identifier for this interceptor.
     */
    private static final int interceptorId =
            FastInterceptorClassRegistry.Id.Mule34HTTPServerCorrelationInterceptor.ordinal();


    /**
     * Index 0 is the name, 1 is the field read from the listener, 2 is the error message and 3 is
     * the description.
     */
    private static final String[] encodedStrings = new String[]{
            decodeXorDecode(toXorChars("")),
            decodeXorDecode(toXorChars("")),
            decodeXorDecode(toXorChars("")),
            decodeXorDecode(toXorChars(""))
    };
    private static final Logger logger = Logger.getLogger(decodeXorDecode(toXorChars("")));

    @Override
    protected Object selectCorrelationSource(Object fromgListener, Object[] params) {

        Object evt = null;
        try {
            evt = ReflectionUtil.readField(fromgListener, encodedStrings[1], true);
        } catch (ReflectionException2 e) {
            // A failed read yields null, which makes onMethodBeginTracked skip correlation for
            // this call. createEntryPoint still passes that null on to the request wrapper.
            if (!e.isSuppressed()) {
                logger.error(encodedStrings[2], e);
            }
            evt = null;
        }
        return evt;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return encodedStrings[0];
    }

    @Override
    public String getDescription() {
        return encodedStrings[3];
    }

    /**
     * Only a one-character literal gets an extra XOR with a fixed key; the others pass through
     * unchanged to decodeXorDecode.
     */
    private static char[] toXorChars(String str) {
        final char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (53 ^ chars[0]);
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5 and interns the result.
     */
    private static String decodeXorDecode(final char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 64 : i % 5 == 1 ? 52 : i % 5 == 2 ? 46 : i % 5 == 3 ? 41 : 53));
        }
        return new String(chars).intern();
    }
}
