/*
 * Shared empty, one-element and two-element parameter arrays for reflective calls; the lower-case
 * names alias the same objects.
 */
package com.fenvetra.ee.agent.util.reflect;

public final class ReflectionConstants {

    public static final Object[] NO_ARGS = new Object[0];
    public static final Class[] NO_TYPES = new Class[0];
    public static final Object[] noArgs = NO_ARGS;
    public static final Class[] noParamTypes = NO_TYPES;
    public static final Class[] booleanParamTypes = {boolean.class};
    public static final Class[] singleParamTypes = {String.class};
    /**
     * The same array as singleParamTypes, so writing an element through one name changes both.
     */
    public static final Class[] stringParamTypes = singleParamTypes;
    public static final Class[] stringPairParamTypes = {String.class, String.class};

    private ReflectionConstants() {
    }
}
