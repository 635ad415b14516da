/*
 * Hands out one shared, stateless Serializer that renders through ThrowableUtil.format and maps
 * null to null.
 */
package com.fenvetra.ee.util;

public final class SerializerFactory {

    /** Writes the error and its stack as {@code printStackTrace} does. */
    private static final Serializer STACK_TRACE = new Serializer() {
        public String serialize(Throwable t) {
            return t == null ? null : ThrowableUtil.format(t);
        }
    };

    private SerializerFactory() {
    }

    /**
     * Always returns the same instance.
     */
    public static Serializer getSerializer() {
        return STACK_TRACE;
    }
}
