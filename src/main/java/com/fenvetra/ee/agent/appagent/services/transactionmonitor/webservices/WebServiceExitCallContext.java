/*
 * Describes an exit call from an intercepted method's environment: it keeps the invoked object and
 * the first two parameters, and exposes the first parameter as the key. Service and operation
 * names are read by reflection on first request and cached. A reflection failure gives the empty
 * string rather than an exception, and the alias is always null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

public class WebServiceExitCallContext
        implements ExitCallContext
{
    public WebServiceExitCallContext(MethodExecutionEnvironment me)
    {
        int c = RuntimeFlags.flagLf;
        invokedObject = me.getInvokedObject();
        // At least two parameters are needed, or this index throws; parameter 0 must be a String
        // or null, or the cast below fails.
        secondParam = me.getParamValues()[1];
        key = (String) me.getParamValues()[0];
        if (c != 0) RuntimeFlags.stateA = !RuntimeFlags.stateA;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getServiceName() {
        // A failed read caches the empty string, so it is not tried again; a null read leaves the
        // field null, and the next call reads again.
        if (serviceName == null)
            serviceName = readServiceName(invokedObject);
        return serviceName;
    }

    @Override
    public String getOperationName() {
        if (operationName == null)
            operationName = readOperationName(secondParam);
        return operationName;
    }

    public String getAlias() {
        return null;
    }

    private String readServiceName(Object invokedObject) {
        try {
            // The service name is read only when the invoked object's GUARD_FIELD is non-null;
            // otherwise the result is empty.
            if (ReflectionUtil.readValue(invokedObject, GUARD_FIELD) != null)
                return (String) ReflectionUtil.readValue(invokedObject, VALUE_FIELD);
            return EMPTY_STRING;
        } catch (ReflectionException2 e) {
            return EMPTY_STRING;
        }
    }

    private String readOperationName(Object otherObject) {
        try {
            if (otherObject != null) {
                Object name = ReflectionUtil.readValue(otherObject, HOLDER_FIELD);
                // The holder's METHOD_NAME is called with the single String in ARG_VALUES; a
                // non-null result makes the name come from the invoked object's VALUE_FIELD.
                if (name != null && ReflectionUtil.invokeMethod(name, METHOD_NAME, PARAM_TYPES, ARG_VALUES) != null)
                    return (String) ReflectionUtil.readValue(invokedObject, VALUE_FIELD);
            }
            return EMPTY_STRING;
        } catch (ReflectionException2 e) {
            return EMPTY_STRING;
        }
    }

    private static final String EMPTY_STRING = "",
        GUARD_FIELD = xorDecode(toXorChars("")),
        HOLDER_FIELD = xorDecode(toXorChars("")),
        METHOD_NAME = xorDecode(toXorChars("")),
        VALUE_FIELD = xorDecode(toXorChars(""));
    private static final Class[]
            PARAM_TYPES = new Class[] { String.class };
    /**
     * PARAM_TYPES and ARG_VALUES must stay the same length and order, since they describe one
     * call.
     */
    private static final String[]
            ARG_VALUES = new String[] { xorDecode(toXorChars("")) };

    private final String key;
    private final Object invokedObject;
    private final Object secondParam;
    private String serviceName = null;
    private String operationName = null;

    private static char[] toXorChars(String s)
    {
        char[] cc = s.toCharArray();
        // Only one-character strings get an extra XOR with 0x6b; the cyclic pass below then XORs
        // each position with the key chosen by position modulo 5.
        if (cc.length == 1) cc[0] ^= 0x6b;
        return cc;
    }

    // Each character is XORed with a key that cycles every five positions.
    private static String xorDecode(char[] cc)
    {
        for (int c = 0, cLen = cc.length; c < cLen; c++)
        {
            int key;
            switch (c % 5)
            {
                case 0: key = 126; break;
                case 1: key = 36; break;
                case 2: key = 98; break;
                case 3: key = 36; break;
                default: key = 107; break;
            }
            cc[c] ^= key;
        }
        return new String(cc).intern();
    }
}
