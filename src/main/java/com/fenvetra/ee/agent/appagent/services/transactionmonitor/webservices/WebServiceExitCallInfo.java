/*
 * Supplies the operation name, endpoint URL and service name of a web-service call by reading them
 * reflectively from the intercepted call's objects. The constructor keeps the invoked object and
 * the second parameter value. Operation and service names come from no-arg methods declared on the
 * invoked object's superclass, and the endpoint comes from a method on the kept parameter. The
 * resolved Method objects and the enable flags are static, so every instance shares them: once
 * resolved, a method is reused by all instances, and once a lookup is switched off it stays off
 * for all of them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class WebServiceExitCallInfo extends ExitCallDataBase {
    private static Logger logger = Logger.getLogger(decode(toChars("")));
    private Object sourceObject = null;
    private Object invokedObject = null;
    /**
     * The one argument passed to valueMethod in getServiceName, built once when the class is
     * initialized.
     */
    private static final Object stringArgs[] = new Object[] { decode(toChars("")) };

    static {
        // The flag declarations further down have no initializer, so these true values stand;
        // adding "= false" there would run later in textual order and override them.
        nameLookupEnabled = true;
        endpointLookupEnabled = true;
        serviceLookupEnabled = true;
    }

    // Converts the encoded text to chars; very short values get their first char unmasked here.
    private static char[] toChars(String s) {
        char[] cArr = s.toCharArray();
        if (cArr.length == 1) {
            cArr[0] = (char)(37 ^ cArr[0]);
        }
        return cArr;
    }

    // Decodes with a repeating five-char XOR key.
    private static String decode(char[] cArr) {
        char[] cArr2 = cArr;
        for (int i = 0; i < cArr2.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: key = 35; break;
                case 1: key = 108; break;
                case 2: key = 101; break;
                case 3: key = 26; break;
                default: key = 37;
            }
            cArr2[i] = (char) (cArr2[i] ^ key);
        }
        return new String(cArr2).intern();
    }

    protected WebServiceExitCallInfo(MethodExecutionEnvironment meth) {
        super(meth);
        boolean savedFlag = RuntimeFlags.flagIf;
        Object paramValues[] = meth.getParamValues();
        // meth must supply at least two parameter values; index 1 is the object later queried for
        // the endpoint URL.
        sourceObject = paramValues[1];
        invokedObject = meth.getInvokedObject();
        // With debug on, all three lookups already run here, so a failing one switches itself off
        // during construction.
        if (logger.isDebugEnabled()) {
            logger.debug(lookupStrings[0] + getOperationName() + lookupStrings[1] + getEndpointUrl() + lookupStrings[2] + getServiceName() );
        }
        if (savedFlag) {
            RuntimeFlags.stateA = !RuntimeFlags.stateA;
        }
    }

    // Each lookup disables itself after its first failure
    @Override
    public String getOperationName() {
        if (nameLookupEnabled) {
            try {
                // The Method is taken from the superclass of the first invoked object seen; a
                // later object of an unrelated class makes invoke throw, which switches the lookup
                // off.
                if (nameMethod == null) {
                    Method m = invokedObject.getClass().getSuperclass().getDeclaredMethod(lookupStrings[4], ReflectionConstants.noParamTypes);
                    m.setAccessible(true);
                    nameMethod = m;
                }
                Object res = nameMethod.invoke(invokedObject, ReflectionConstants.noArgs);
                // The reflective result is reduced to its local part by QNameUtil.getLocalPart2
                // before returning.
                return QNameUtil.getLocalPart2(res);
            } catch (Throwable t) {
                logger.error(lookupStrings[3] + invokedObject.getClass(), t);
                nameLookupEnabled = false;
            }
        }
        return null;
    }

    @Override
    public String getServiceName() {
        if (serviceLookupEnabled) {
            try {
                if (serviceMethod == null) {
                    Method m = invokedObject.getClass().getSuperclass().getDeclaredMethod(lookupStrings[8], ReflectionConstants.noParamTypes);
                    m.setAccessible(true);
                    serviceMethod = m;
                }
                // Two steps: the first method returns an object, and a single-parameter method on
                // that object's class is then called with stringArgs.
                Object res = serviceMethod.invoke(invokedObject, ReflectionConstants.noArgs);
                if (valueMethod == null) {
                    Method m = res.getClass().getDeclaredMethod(lookupStrings[9], ReflectionConstants.singleParamTypes);
                    m.setAccessible(true);
                    valueMethod = m;
                }
                // A non-String result throws ClassCastException, which is caught below and
                // switches the service lookup off.
                return (String)valueMethod.invoke(res, stringArgs);
            } catch (Throwable t) {
                logger.error(lookupStrings[7] + invokedObject.getClass(), t);
                serviceLookupEnabled = false;
            }
        }
        return null;
    }

    @Override
    public String getEndpointUrl() {
        String endpointUrl = null;
        if (endpointLookupEnabled) {
            try {
                // Only ReflectionException2 is caught, so a non-String result makes the cast throw
                // ClassCastException to the caller.
                endpointUrl = (String) ReflectionUtil.invokeMethod(sourceObject, lookupStrings[6]);
            } catch (ReflectionException2 e) {
                if (!e.isSilent()) {
                    logger.error(lookupStrings[5] + invokedObject.getClass(), e);
                }
                // Silent failures are not logged but still switch off the endpoint lookup.
                endpointLookupEnabled = false;
            }
        }
        return endpointUrl;
    }

    private static volatile boolean nameLookupEnabled;
    private static volatile boolean endpointLookupEnabled;
    private static volatile boolean serviceLookupEnabled;
    private static volatile Method nameMethod;
    private static volatile Method serviceMethod;
    private static volatile Method valueMethod;

    private static final String[] lookupStrings = new String[10];
    static {
        lookupStrings[0] = decode(toChars(""));
        lookupStrings[1] = decode(toChars(""));
        lookupStrings[2] = decode(toChars(""));
        lookupStrings[3] = decode(toChars(""));
        lookupStrings[4] = decode(toChars(""));
        lookupStrings[5] = decode(toChars(""));
        lookupStrings[6] = decode(toChars(""));
        lookupStrings[7] = decode(toChars(""));
        lookupStrings[8] = decode(toChars(""));
        lookupStrings[9] = decode(toChars(""));
    }
}
