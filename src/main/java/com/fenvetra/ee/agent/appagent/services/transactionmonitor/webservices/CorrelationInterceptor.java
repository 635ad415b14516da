/*
 * Supplies the identity of one web-service entry-point interceptor: a fixed id taken from the
 * registry enum, a name and description, and a single shared call-record pool that the base class
 * obtains through createCallDescriptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class CorrelationInterceptor extends AbstractWebServiceEntryPoint {

    /**
     * Uses the enum constant's ordinal, so reordering the registry's Id enum changes this id.
     */
    private static final int interceptorId = 
            FastInterceptorClassRegistry.Id.Axis2ServiceInterceptor
                    .ordinal();

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected InterceptionHandler createCallDescriptor() {
        // Returns the same static pool on every call instead of a new object, so every invocation
        // of this interceptor shares it.
        return pool;
    }

    private static final String name = decode("");

    private static final String description = decode("");

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    private static CallRecordPool pool = new CallRecordPool();

    // Stored strings are masked; this undoes the masking.
    private static String decode(String s) {
        // Each character is XORed with a key that repeats every five positions, and the result is
        // interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
