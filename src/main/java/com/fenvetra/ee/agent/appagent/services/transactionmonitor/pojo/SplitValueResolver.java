/*
 * Turns one split operation code and its operand into a string taken from an intercepted call: a
 * parameter, a field of a parameter or of the invoked object, a class name, the current thread's
 * id or name, or the method name. resolveSplit unpacks a MethodExecutionEnvironment and hands off
 * to resolveValue, which switches on the code and passes parameter and target reads to
 * extractParam. Errors during resolution are logged as warnings and become null or the supplied
 * default instead of being thrown. isPresent is a separate check for a marker in a correlation id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SplitValueResolver {
    /**
     * Logger
     */
    private static final Logger LOGGER;

    /**
     * Log message prefixes, built once at class load by decodeString and picked by index in the
     * debug and warn calls.
     */
    private static final String[] STRINGS = new String[]{
            /* 0 */ decodeString(toKeyedChars("")),
            /* 1 */ decodeString(toKeyedChars("")),
            /* 2 */ decodeString(toKeyedChars("")),
            /* 3 */ decodeString(toKeyedChars("")),
            /* 4 */ decodeString(toKeyedChars("")),
            /* 5 */ decodeString(toKeyedChars("")),
            /* 6 */ decodeString(toKeyedChars("")),
            /* 7 */ decodeString(toKeyedChars("")),
            /* 8 */ decodeString(toKeyedChars("")),
            /* 9 */ decodeString(toKeyedChars("")),
            /* 10 */decodeString(toKeyedChars("")),
            /* 11 */decodeString(toKeyedChars("")),
            /* 12 */decodeString(toKeyedChars(""))
    };

    static {
        // Runs after STRINGS is set up, because static initialisers execute in textual order.
        LOGGER = Logger.getLogger(decodeString(toKeyedChars("")));
    }

    /**
     * Returns the value of the given split operation, or null if it yields none.
     */
    public static String resolveValue(Object target, String className, String methodName,
                                      Object[] params, int operType, String operand,
                                      String defaultValue) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug(STRINGS[11] + operType + STRINGS[12] + operand
                    + "");
        try {
            // Codes 1 and 2 read a parameter or the target, 3 to 6 give class or thread
            // information, 7 to 9 give the method name alone or with a prefix, and any unknown
            // code falls through to null.
            switch (operType) {
                case 0:
                    return null;
                case 1:
                    if (StringUtils.isEmpty(operand)) return null;
                    // A fully numeric operand such as "2" returns the whole third parameter via
                    // toString; a literal "-1" cannot be told apart from a parse failure.
                    int index = StringUtils.parseInt(operand, -1);
                    if (index != -1)
                        return extractParam(target, className, methodName, params, false, index,
                                true, null, defaultValue);
                    // Otherwise the operand is split into at most two tokens: the index and a
                    // field name. For example, index 0 with field "id" reads field id of the first
                    // parameter.
                    String[] tokens = StringSplitter.split(operand, STRINGS[10], 2);
                    if (tokens.length >= 2) {
                        index = StringUtils.parseInt(tokens[0], -1);
                        if (index != -1) return extractParam(target, className, methodName, params,
                                false, index, false, tokens[1], defaultValue);
                    }
                    return null;
                case 2:
                    // An empty operand returns the target's own toString; a non-empty one names a
                    // field to read on the target.
                    if (StringUtils.isEmpty(operand)) return extractParam(target, className, methodName,
                            params, true, 0, true, null, defaultValue);
                    else
                        return extractParam(target, className, methodName, params, true, 0, false, operand,
                                defaultValue);
                case 3:
                    return ClassNameUtil.resolveClassName(target, className);
                case 4:
                    return getTargetName(target, className);
                case 5:return String.valueOf(ThreadUtils.getThreadId(Thread.currentThread()));
                case 6:return ThreadUtils.getThreadName(Thread.currentThread());
                case 7:return methodName;
                case 8:return getTargetName(target, className) + "" + methodName;
                case 9:return className + "" + methodName;
            }
        } catch (Exception e) {
            LOGGER.warn(STRINGS[1], e);
        }
        return null;
    }

    /**
     * With a target, this uses the simple name of its runtime class; otherwise it cuts the name
     * from the className string, and a null className throws, which the caller's catch turns into
     * null.
     */
    private static String getTargetName(Object target, String className) throws ReflectionException2 {
        if (target != null) return ReflectionUtil.getSimpleClassName(target.getClass());
        else
            return className.substring(className.lastIndexOf("") + 1);
    }


    /**
     * Reads the target or one of the parameters, optionally a field of it, and returns it as a string.
     * Falls back to the default value when the value is null or an error occurs.
     */
    private static String extractParam(Object target, String className, String methodName,
                                       Object[] params, boolean paramIsTarget, int paramIndex,
                                       boolean returnAsString, String fieldOrDefaultValue,
                                       String defaultValueIfDynamicExprException) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug(STRINGS[5]
                    + MethodExecutionEnvironment.toString(target, className, methodName, params, null, null)
                    + STRINGS[9] + paramIsTarget
                    + STRINGS[2] + paramIndex + STRINGS[0]
                    + STRINGS[4] + returnAsString + STRINGS[8]
                    + fieldOrDefaultValue + STRINGS[3]
                    + defaultValueIfDynamicExprException + "");
        try {
            Object theParam = null;
            // When paramIsTarget is set, the index is ignored. An index past the end of params
            // leaves theParam null, and a null params array throws into the catch, which returns
            // the default.
            if (paramIsTarget) theParam = target;
            else if (params.length > paramIndex) theParam = params[paramIndex];
            else
                LOGGER.debug(STRINGS[7] + paramIndex + STRINGS[6] + params.length + "");
            // A missing or null parameter or target gives the caller's default, not null.
            if (theParam == null) return defaultValueIfDynamicExprException;
            if (returnAsString) return theParam.toString();
            // A null field value returns null rather than the default, unlike a null parameter.
            Object theField = ReflectionUtil.getFieldValue(theParam, fieldOrDefaultValue);
            if (theField == null) return null;
            else
                return theField.toString();
        } catch (Throwable t) {
            // Catching Throwable means errors from reflection, as well as exceptions, give the
            // default instead of propagating.
            LOGGER.warn(STRINGS[1], t);
            return defaultValueIfDynamicExprException;
        }

    }

    /**
     * True when StringUtils.indexOfMarker reports a non-negative position; a negative result gives
     * false.
     */
    public static boolean isPresent(String correlationId) {
        if (StringUtils.indexOfMarker(correlationId) >= 0) return true;
        return false;
    }

    /**
     * Takes the invoked object, class name, method name and parameter values from env so callers
     * need not unpack it.
     */
    public static String resolveSplit(MethodExecutionEnvironment env, int operType,
                                      String operand,
                                      String defaultValue) {
        return resolveValue(env.getInvokedObject(), env.getClassName(),
                env.getMethodName(), env.getParamValues(),
                operType, operand, defaultValue);
    }

    /**
     * Same one-character rule as in PojoMatchRuleEvaluator, but it uses this class's key for
     * position 4.
     */
    private static char[] toKeyedChars(String s) {
        char[] cArray = s.toCharArray();
        if (cArray.length == 1) {
            cArray[0] = (char) (cArray[0] ^ 108);
        }
        return cArray;
    }

    /**
     * Each character is XORed in place with one of this class's five keys, chosen by its index
     * modulo 5 (index 6 gives 1, so key 69), then interned.
     */
    private static String decodeString(char[] cArray) {
        int n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            switch (i % 5) {
                case 0:
                    cArray[i] = (char) (c ^ 35);
                    break;
                case 1:
                    cArray[i] = (char) (c ^ 69);
                    break;
                case 2:
                    cArray[i] = (char) (c ^ 97);
                    break;
                case 3:
                    cArray[i] = (char) (c ^ 86);
                    break;
                default:
                    cArray[i] = (char) (c ^ 108);
            }
        }
        return new String(cArray).intern();
    }
}
