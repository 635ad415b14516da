/*
 * Follows a chain of reflective calls from a client-side object, either to apply credentials or to
 * find an endpoint address. setCredentials goes from the binding object through the root,
 * connection and binding accessors, with a fallback accessor when the binding is null. It then
 * gets a session with the three fixed arguments, sets the user and password on it, calls a method
 * with false and lastly calls one more no-arg method on the binding object. findEndpoint takes the
 * same root and connection hops, fetches an endpoint object with the same fixed arguments and
 * scans an Iterator for the first non-null address. Both methods catch nothing, so any
 * ReflectionUtil failure reaches the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;

public class WebServiceReflector {
    public static final String sessionArg1;
    public static final String setPropertyName;
    public static final String rootAccessorName;
    public static final String invokeMethodName;
    public static final String sessionArg2;
    public static final String connectionAccessorName;
    public static final String valueAccessorName;
    public static final String sessionAccessorName;
    public static final String endpointAccessorName;
    public static final String bindingAccessorName;
    public static final String iteratorClassName;
    public static final String iteratorAccessorName;
    public static final String sessionArg3;

    static {
        sessionArg1 = decode(toChars(""));
        setPropertyName = decode(toChars(""));
        rootAccessorName = decode(toChars(""));
        invokeMethodName = decode(toChars(""));
        sessionArg2 = decode(toChars(""));
        connectionAccessorName = decode(toChars(""));
        valueAccessorName = decode(toChars(""));
        sessionAccessorName = decode(toChars(""));
        endpointAccessorName = decode(toChars(""));
        bindingAccessorName = decode(toChars(""));
        iteratorClassName = decode(toChars(""));
        iteratorAccessorName = decode(toChars(""));
        sessionArg3 = decode(toChars(""));
    }

    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    /**
     * Three String parameter types, matching the three values in setCredentialsArgs; both are
     * reused by setCredentials and findEndpoint.
     */
    public static final Class[] argTypes = {String.class, String.class, String.class};
    /**
     * Static initializers run in textual order, so this array sees the values set in the block
     * above; moving it above that block would fill it with nulls.
     */
    public static final Object setCredentialsArgs[] = {sessionArg1, sessionArg2, sessionArg3};
    /**
     * Single false argument for the method named by invokeMethodName, called with
     * booleanParamTypes.
     */
    public static final Object invokeArgs[] = {Boolean.FALSE};

    // Converts the encoded text to chars; very short values get their first char unmasked here.
    private static char[] toChars(String s) {
        char[] cArr = s.toCharArray();
        if (cArr.length == 1) {
            cArr[0] = (char)(107 ^ cArr[0]);
        }
        return cArr;
    }

    // Decodes with a repeating five-char XOR key.
    private static String decode(char[] cArr) {
        char[] cArr2 = cArr;
        for (int i = 0; i < cArr2.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: key = 108; break;
                case 1: key = 53; break;
                case 2: key = 99; break;
                case 3: key = 79; break;
                default: key = 107;
            }
            cArr2[i] = (char) (cArr2[i] ^ key);
        }
        return new String(cArr2).intern();
    }

    public static void setCredentials(Object bindingObj, String theUser, String thePass) throws Exception {
        boolean z = RuntimeFlags.flagMf;
        boolean isDebug = logger.isDebugEnabled();

        Object connection = null;
        Object keyRingConnection = null;
        Object rpcPortType = null;
        // Each hop feeds its result into the next invokeMethod call, so the order root,
        // connection, binding must be kept.
        Object connectionCurrent = ReflectionUtil.invokeMethod(bindingObj, rootAccessorName);

        if (isDebug) {
            logger.debug(lookupStrings[2] + connectionCurrent);
        }

        keyRingConnection = ReflectionUtil.invokeMethod(connectionCurrent, connectionAccessorName);

        if (isDebug) {
            logger.debug(lookupStrings[7] + keyRingConnection);
        }

        rpcPortType = ReflectionUtil.invokeMethod(keyRingConnection, bindingAccessorName);

        if (isDebug) {
            logger.debug(lookupStrings[6] + rpcPortType);
        }

        // Fall back to the alternative accessor when the binding is not found
        if (rpcPortType == null) {
            // The fallback accessor is read from lookupStrings, which is filled when the class is
            // initialized, before this method can run.
            rpcPortType = ReflectionUtil.invokeMethod(keyRingConnection, lookupStrings[9]);

            if (isDebug) {
                logger.debug(lookupStrings[0] + rpcPortType);
            }


        }

        connection = ReflectionUtil.invokeMethodWithArgs(rpcPortType, sessionAccessorName, argTypes, setCredentialsArgs);

        if (isDebug) {
            logger.debug(lookupStrings[4] + connection);
        }

        // User then password are passed, in that order, to a method taking two Strings on the
        // object obtained just above.
        ReflectionUtil.invokeMethodWithArgs(connection, setPropertyName, ReflectionConstants.stringPairParamTypes, new Object[] {theUser, thePass});
        // Runs only after the user and password have been set on the same object.
        ReflectionUtil.invokeMethodWithArgs(connection, invokeMethodName, ReflectionConstants.booleanParamTypes, invokeArgs);

        if (isDebug) {
            logger.debug(lookupStrings[5]);
        }

        // The last call goes back to the original binding object, after the session object has
        // been configured.
        ReflectionUtil.invokeMethod(bindingObj, lookupStrings[3]);

        if (isDebug) {
            logger.debug(lookupStrings[8] + rpcPortType);
            logger.debug(lookupStrings[1] + bindingObj);
        }

        if (z) {
            RuntimeFlags.stateA = !RuntimeFlags.stateA;
        }
    }

    public static String findEndpoint(Object portObj, String lookupAddr) throws Exception {
        boolean z = RuntimeFlags.flagMf;
        boolean isDebug = logger.isDebugEnabled();
        String address = null;

        // This container is fetched first; when it is null the method returns null before any
        // other reflective call.
        Object endpointContainer = ReflectionUtil.invokeMethod(portObj, lookupStrings[16]);

        if (isDebug) {
            logger.debug(lookupStrings[10] + endpointContainer);
        }

        if (endpointContainer == null) {
            return address;
        }

        // portObj is reassigned here and again below: it holds the root object, then the endpoint
        // object, so the original argument is no longer used after this line.
        portObj = ReflectionUtil.invokeMethod(portObj, rootAccessorName);


        if (isDebug) {
            logger.debug(lookupStrings[15] + portObj);
        }

        Object connection = ReflectionUtil.invokeMethod(portObj, connectionAccessorName);

        if (isDebug) {
            logger.debug(lookupStrings[13] + connection);
        }

        portObj = ReflectionUtil.invokeMethodWithArgs(connection, endpointAccessorName, argTypes, setCredentialsArgs);

        if (isDebug) {
            logger.debug(lookupStrings[14] + portObj);
        }

        // Loaded through the system class loader, not the loader of portObj; if the class is not
        // visible there, ClassNotFoundException reaches the caller.
        Class endpointIteratorClass = ClassLoader.getSystemClassLoader().loadClass(iteratorClassName);

        if (isDebug) {
            logger.debug(lookupStrings[12] + endpointIteratorClass);
            logger.debug(lookupStrings[18] + endpointContainer);
        }

        // The loaded class is the exact parameter type used to find the method; its result is cast
        // to Iterator.
        Iterator endpoints = (Iterator)ReflectionUtil.invokeMethodWithArgs(endpointContainer, iteratorAccessorName, new Class[] {endpointIteratorClass}, new Object[] {portObj});

        if (isDebug) {
            logger.debug(lookupStrings[11] + endpoints);
        }

        // The first endpoint that yields a non-null value wins
        while (endpoints.hasNext()) {
            Object next = endpoints.next();
            // Each element is asked for lookupAddr; with elements returning null, "a", "b", the
            // loop stops at the second and returns "a", and an empty iterator gives null.
            address = (String)ReflectionUtil.invokeMethodWithArgs(next, valueAccessorName, ReflectionConstants.stringParamTypes, new Object[] { lookupAddr } );

            if (logger.isDebugEnabled()) {
                logger.debug(lookupStrings[17] + address);
            }

            if (address != null) {
                break;
            }

            if (z) {
                return null;
            }
        }

        return address;
    }

    private static final String[] lookupStrings = new String[19];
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
        lookupStrings[10] = decode(toChars(""));
        lookupStrings[11] = decode(toChars(""));
        lookupStrings[12] = decode(toChars(""));
        lookupStrings[13] = decode(toChars(""));
        lookupStrings[14] = decode(toChars(""));
        lookupStrings[15] = decode(toChars(""));
        lookupStrings[16] = decode(toChars(""));
        lookupStrings[17] = decode(toChars(""));
        lookupStrings[18] = decode(toChars(""));
    }
}
