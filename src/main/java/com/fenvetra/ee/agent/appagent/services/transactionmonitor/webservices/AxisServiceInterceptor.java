/*
 * Supplies a web service entry-point interceptor whose id is the ordinal of its entry in the
 * registry's `Id` enum. It gives the base class one static handler as its call descriptor, so
 * every call shares that single handler instance. The name and description are built once, when
 * the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class AxisServiceInterceptor extends AbstractWebServiceEntryPoint {
    private static final int interceptorId = FastInterceptorClassRegistry.Id.AxisServiceInterceptor.ordinal();
    private static AxisInterceptionHandler handler = new AxisInterceptionHandler();
    private static final String description = decodeString("".toCharArray());
    private static final String name = decodeString("".toCharArray());

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected InterceptionHandler createCallDescriptor() {
        return handler;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    // XORs each character with a five-character repeating key.
    private static String decodeString(char[] toks) {
        char[] decodedToks = toks;
        for (int i = 0, len = decodedToks.length; i < len; i++) {
            decodedToks[i] ^= i % 5 == 0 ? 2 : i % 5 == 1 ? 13 : i % 5 == 2 ? 80 : i % 5 == 3 ? 32 : 117;
        }
        // The loop changes the passed array in place, and the result is interned, so equal results
        // share one `String` instance.
        return new String(decodedToks).intern();
    }

}
