/*
 * Shared Class and Object arrays for reflective lookups and calls. Most names are aliases of a
 * handful of array objects, so any two of them may be the very same array.
 */
package com.fenvetra.ee.agent.util.reflect;

import java.util.Map;

/** Parameter-type and argument arrays shared by reflective calls. */
public final class ReflectConstants {

    /**
     * Zero-length arrays have no elements to change, so one instance serves every no-argument
     * call.
     */
    public static final Class[] EMPTY_TYPES = new Class[0];
    public static final Class[] NO_PARAMETER_TYPES = EMPTY_TYPES;
    public static final Object[] EMPTY_ARGS = new Object[0];
    /**
     * int.class is the primitive type; it does not match a parameter declared as Integer.
     */
    public static final Class[] INT_ARG_TYPES = {int.class};
    public static final Class[] INT_PARAM_TYPES = INT_ARG_TYPES;
    public static final Class[] CLASS_ARG_TYPES = {Class.class};
    /**
     * Every alias down to stringArg points at this one array, so writing an element through any
     * name would change it for all of them; treat it as read-only.
     */
    public static final Class[] STRING_PARAM = {String.class};
    public static final Class[] STRING_PARAMS = STRING_PARAM;
    public static final Class[] STRING_PARAM_TYPES = STRING_PARAM;
    public static final Class[] STRING_ARG_TYPES = STRING_PARAM;
    public static final Class[] STRING_ARGUMENT_TYPES = STRING_PARAM;
    public static final Class[] ONE_ARG_TYPES = STRING_PARAM;
    public static final Class[] ONE_PARAMETER_TYPES = STRING_PARAM;
    public static final Class[] SINGLE_ARG_TYPES = STRING_PARAM;
    public static final Class[] PARAM_TYPES = STRING_PARAM;
    public static final Class[] DECLARED_METHOD = STRING_PARAM;
    public static final Class[] PUBLIC_METHOD = STRING_PARAM;
    public static final Class[] singleStringParamTypes = STRING_PARAM;
    public static final Class[] stringArg = STRING_PARAM;
    public static final Class[] TWO_ARG_TYPES = {String.class, String.class};
    public static final Class[] TWO_STRING_PARAMS = TWO_ARG_TYPES;
    public static final Class[] STRING_STRING_PARAMS = TWO_ARG_TYPES;
    public static final Class[] KEY_VALUE_ARG_TYPES = TWO_ARG_TYPES;
    /**
     * Parameter types must match the declaration exactly: this array finds a String-then-Object
     * method, not one taking two Strings.
     */
    public static final Class[] STRING_OBJECT_PARAM_TYPES = {String.class, Object.class};
    public static final Class[] stringObjectArgs = STRING_OBJECT_PARAM_TYPES;
    public static final Class[] INVOKE_FLAG = STRING_OBJECT_PARAM_TYPES;
    public static final Class[] INVOKE_OPTIONS = STRING_OBJECT_PARAM_TYPES;
    /**
     * Map.class matches only a parameter declared as Map, not one declared as HashMap or Object.
     */
    public static final Class[] mapParamTypes = {Map.class};
    public static final Class[] registerParamTypes = {Object.class};

    private ReflectConstants() {
    }
}
