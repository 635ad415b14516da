package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomActivityHelper;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InterceptionGuard
{
    private static final Logger LOG;
    public static final String label;
    private static final ThreadLocal<Boolean> internalThread;

    private static final String[] strings = {
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars(""))
    };

    /**
     * Sets a value on the object, either by invoking the configured method or by writing the configured field.
     * 
     * @param obj The object whose value we are setting.
     * @param spec The FieldAccessSpec for this instance
     * @param value The first argument passed when the method has an argument type
     * @param argument The string value to set
     * 
     * @throws Exception If any exception occurs.
     */
    public static void injectValue(Object obj, FieldAccessSpec spec, String value, String argument) throws Exception
    {
        int mode = AgentFlags.mode;
        if (LOG.isDebugEnabled()) {
            LOG.debug(strings[11] + spec.getArgumentType());
        }

        if (StringUtils.isNotEmpty(spec.getMethodName())) {
            Class type = spec.getArgumentType();

            if (type == null) {
                // no argument type, pass the value only
                Class[] argTypes = { spec.getValueType() };
                Object arg = CustomActivityHelper.wrapStringArgument(argTypes[0], argument);

                ReflectionUtil.invokeMethod(obj, spec.getMethodName(), argTypes, new Object[]{arg});
                if (mode == 0) {
                    return;
                }
            }

            Class[] argTypes = { type, spec.getValueType() };
            Object arg = CustomActivityHelper.wrapStringArgument(argTypes[1], argument);
            ReflectionUtil.invokeMethod(obj, spec.getMethodName(), argTypes, new Object[]{value, arg});

            if (LOG.isDebugEnabled())
            {
                LOG.debug(strings[12] + spec.getMethodName());
            }

            if (mode == 0) {
                return;
            }
        }

        if (StringUtils.isNotEmpty(spec.getFieldName()))
        {
            // Just access the field.
            ReflectionUtil.setFieldValue(obj, spec.getFieldName(), argument, true);
            if (LOG.isDebugEnabled())
            {
                LOG.debug(strings[13] + spec.getFieldName());
            }
        }
    }

    /**
     * Reads a value from the object, either by invoking the configured method or by reading the configured field.
     *
     * @param obj The object whose value we are retrieving.
     * @param spec The FieldAccessSpec for this instance
     * @return The value as a string, or null if none could be read.
     *
     * @throws Exception If any exception occurs.
     */
    public static String getValue(Object obj, FieldAccessSpec spec) throws Exception
    {
        String value = null;

        if (StringUtils.isNotEmpty(spec.getMethodName()))
        {
            Class type = spec.getArgumentType();

            if (type == null) {
                // no argument type, call the method without arguments
                try {
                    Object v =  ReflectionUtil.invokeNoArgMethod(obj, spec.getMethodName());

                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(strings[0] + spec.getMethodName() + strings[5] + v);
                    }

                    if (v != null)
                        value = v.toString();

                } catch (Exception e) {
                    LOG.error(strings[2] + e);
                    LOG.debug(e);
                }

                return value;
            }

            String argument = strings[7];

            if(StringUtils.isNotEmpty(spec.getArgumentValue())) {
                // shall we use a specific argument?
                argument = spec.getArgumentValue();
            }

            // method with method name and argument
            try {
                Object v = ReflectionUtil.invokeMethod(obj, spec.getMethodName(), new Class[] {type}, new Object[] {argument});

                if (LOG.isDebugEnabled())
                {
                    LOG.debug(strings[6] + spec.getMethodName() + strings[3] + type + strings[1] + argument + strings[5] + v);
                }

                if (v != null)
                    value = v.toString();
            } catch (Exception e) {
                LOG.error(strings[2] + e);
                LOG.debug(e);
            }
        }
        else if (StringUtils.isNotEmpty(spec.getFieldName())) {

            // Just access the field.
            try {
                value = (String)ReflectionUtil.getFieldValue(obj, spec.getFieldName(), true);
                if (LOG.isDebugEnabled())
                {
                    LOG.debug(strings[8] + spec.getFieldName() + strings[5] + value);
                }

            } catch (Exception e) {
                LOG.error(strings[4] + spec.getFieldName(), e);
            }
        }

        return value;
    }

    static public String invokeWithStringArg(Object target, Class type, String methodName, String argument) throws Exception {
        Object v = ReflectionUtil.invokeMethod(target, methodName, new Class[] {type}, new Object[] {argument});
        if (v != null) {
            return  v.toString();
        }
        return null;
    }

    /**
     * Returns true if the transaction record is from an internal thread.
     * 
     * @return true if the transaction record is from an internal thread.
     */
    public static boolean isInternalThread()
    {
        Boolean value = internalThread.get();
        if (value == null)
        {
            value = new Boolean(Thread.currentThread().getName().startsWith(strings[10]) || Thread.currentThread().getName().startsWith(strings[9]));
            internalThread.set(value);
        }

        return value.booleanValue();
    }

    // Decodes an obfuscated string constant.
    private static char[] decodeChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 's';
        }
        return chars;
    }

    private static String decodeString(char[] input) {
        char[] chars = input;
        int length = chars.length;
        char[] result = chars;
        for (int i = 0; length > i; i++) {
            result[i] ^= (i % 5 == 0 ? '=' : (i % 5 == 1) ? 'c' : (i % 5 == 2) ? 'Y' : (i % 5 == 3) ? '\u0010' : 's');
        }
        return new String(result).intern();
    }

    static {
        label = decodeString(decodeChars(""));
        LOG = Logger.getLogger(decodeString(decodeChars("")));
        internalThread = new ThreadLocal<Boolean>();
    }
}
