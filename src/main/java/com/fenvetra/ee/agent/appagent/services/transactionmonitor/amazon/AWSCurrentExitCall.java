/*
 * Models one outgoing call made through a client object, holding that client and lazily reading
 * its endpoint and service name by reflection. setClient must run before getEndpoint or
 * getService, since both dereference the client. Each getter resolves its value once, caches it in
 * a field and reuses it. getOldFashionedCacheKey combines the two values. A reflection failure is
 * logged at debug level and leaves the value null, so the next call tries again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class AWSCurrentExitCall extends AGenericTypeCurrentExitCall {

    private static final Logger logger = Logger.getLogger(xorDecode(prepareChars("")));

    private static final String AMAZON = xorDecode(prepareChars(""));
    private static final String SERVICE_NAME = xorDecode(prepareChars(""));

    private static final String ENDPOINT = xorDecode(prepareChars(""));

    private static final String[] messages = {
        xorDecode(prepareChars("")),
        xorDecode(prepareChars("")),
    };

    /**
     * Source of the endpoint and service values; it is null until setClient is called.
     */
    private Object client;
    private String serviceName;
    private String endpoint;

    public AWSCurrentExitCall(AbstractExitCallInterceptor tmContext) {
        super(tmContext);
    }

    @Override
    public String getOldFashionedCacheKey(Object callExtraData) {
        // Joins endpoint and service into one key; if either getter returns null, string
        // concatenation writes it as the text null.
        return getEndpoint() + "" + getService();
    }

    public void setClient(Object client) {
        this.client = client;
    }

    public String getEndpoint() {
        if (endpoint == null) {
            try {
                // Reads a field on the client's runtime class rather than calling a getter,
                // passing the flag as true to ReflectionUtil.
                endpoint = ReflectionUtil.getFieldValue(client.getClass(), client, ENDPOINT, true).toString();
            } catch (ReflectionException2 e) {
                // On failure the field stays null, so this call returns null and later calls retry
                // the reflection.
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[1], e);
                }
            }
        }
        return endpoint;
    }

    public String getService() {
        if (serviceName == null) {
            try {
                // Unlike the endpoint, the service name comes from invoking a getter on the
                // client.
                serviceName = ReflectionUtil.invokeGetter(client, SERVICE_NAME).toString();
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[0], e);
                }
            }
        }
        return serviceName;
    }

    public String getVendor() {
        return AMAZON;
    }
    /**
     * Only one-character inputs change here, by an extra XOR with 0x70; longer and empty arrays
     * pass through unchanged.
     */
    private static char[] prepareChars(String input) { char[] chars = input.toCharArray(); if (chars.length == 1) { chars[0] ^= 0x70; } return chars; }
    @SuppressWarnings("all")
    private static String xorDecode(char[] input) {
        // Each char is XORed in place with keys[i % 5]; for example index 7 uses keys[2], which is
        // 77, and the same XOR applied twice restores the input.
        char[] keys = new char[]{30, 32, 77, 94, 112};
        for (int i = 0, length = input.length; i < length; i++) {
            input[i] ^= keys[i % keys.length];
        }
        // Interning makes equal decoded strings share one instance.
        return new String(input).intern();
    }
}
