/*
 * Runs at the start of a tracked method and uses reflection to call a one-argument method on that
 * method's first parameter. It passes a one-element String array built from a decoded constant.
 * Its id comes from a registry enum ordinal, and its name and description are decoded strings. It
 * asks for parameters at method begin and does nothing at method end, so that single reflective
 * call is its only effect.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.ATrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor that passes a fixed attribute name list to the first parameter of the intercepted SQS request method.
 *
 */
public class SQSMessageAttributeInterceptor extends ATrackedMethodInterceptor {

    private static final String[] literals = {
        xorDecode(prepareChars("")),
        xorDecode(prepareChars("")),
    };

    private static final Logger log = Logger.getLogger(xorDecode(prepareChars("")));
    /**
     * Uses the enum constant's ordinal, so the id changes if constants in that enum are reordered.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SQSRequestSingularityMessageAttributeInterceptor.ordinal();
    private static final String interceptorName = xorDecode(prepareChars(""));
    private static final String description = xorDecode(prepareChars(""));
    /**
     * The signature the target method must match: a single String[] parameter.
     */
    private static final Class[] paramTypes = new Class[]{String[].class};
    private static final String targetMethodName = xorDecode(prepareChars(""));

    public Object onMethodBeginTracked(Object thisObj, String className, String methodName,
                                       Object[] params, int transactionContextId) {
        try {
            // Reads params[0], so params must be passed and non-empty; the outer Object[] holds
            // exactly one argument, the String[] itself, matching paramTypes.
            ReflectionUtil.invokeMethod(params[0], targetMethodName, paramTypes, new Object[] {new String[] {literals[0]}});
        } catch (ReflectionException2 e) {
            // A missing member is skipped silently, while any other reflection failure is logged
            // as an error and the original method still proceeds.
            if (!e.isNoSuchMember()) {
                log.error(literals[1], e);
            }
        }
        // No state is returned because the end callback does no work.
        return null;
    }

    public void onMethodEndTracked(Object thisObj, Object returnVal, String className,
                                   String methodName, Object[] params, Throwable thrownException,
                                   Object state, int transactionContextId) {
        // no-op
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Must stay true, because onMethodBeginTracked reads params[0].
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return description;
    }
    /**
     * Only one-character inputs get an extra XOR with 0x62 before decoding; other inputs are
     * unchanged.
     */
    private static char[] prepareChars(String input) { char[] chars = input.toCharArray(); if (chars.length == 1) { chars[0] ^= 0x62; } return chars; }
    @SuppressWarnings("all")
    private static String xorDecode(char[] input) {
        // Each char is XORed with keys[i % 5]; for example index 9 uses keys[4], which is 98.
        char[] keys = new char[]{74, 127, 39, 102, 98};
        for (int i = 0, length = input.length; i < length; i++) {
            input[i] ^= keys[i % keys.length];
        }
        return new String(input).intern();
    }
}
