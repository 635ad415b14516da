/*
 * Captures the endpoint, operation and parameter of one web service call, once, in the
 * constructor. It reads fields reflectively through `ReflectionUtil`: the parameter from the first
 * argument, and the endpoint and operation from the invoked object. An exception at any step stops
 * the remaining reads and is logged as a warning, so values not yet read stay null. The
 * `ExitCallContext` getters then map service name to endpoint, operation name to operation and
 * secondary value to parameter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Holds the endpoint, operation and parameter of an intercepted web service call,
 * read from the invoked object and its first parameter.
 */
public class WebServiceCallInfo implements ExitCallContext {
    public static final Logger log = Logger.getLogger(decodeString(decodeChars("")));
    /**
     * Each array is passed whole to `ReflectionUtil.getFieldValue`, together with the object to
     * read from.
     */
    public static final String[] invokedFieldNames = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
    public static final String[] paramFieldNames = new String[]{decodeString(decodeChars("")), decodeString(decodeChars(""))};
    public static final String[] endpointFieldNames = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
    private String endpoint;
    private String operation;
    private String parameter;
    /**
     * Index 3 prefixes the parameter debug line, 0 the endpoint line and 2 the operation line.
     * Index 1 is the warning text used on failure.
     */
    private static final String[] logMessages = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    public WebServiceCallInfo(MethodExecutionEnvironment methodExecution) {
        try {
            // The parameter is read first. If the call has no arguments, `[0]` throws
            // `ArrayIndexOutOfBoundsException`, which the catch below handles, leaving all three
            // values null.
            parameter = QNameUtil.getLocalPart2(ReflectionUtil.getFieldValue(methodExecution.getParamValues()[0], paramFieldNames));
            // The `isDebugEnabled` guard skips building the concatenated message when debug
            // logging is off.
            if (log.isDebugEnabled()) log.debug(logMessages[3] + parameter);
            endpoint = QNameUtil.getLocalPart2(ReflectionUtil.getFieldValue(methodExecution.getInvokedObject(), invokedFieldNames));
            if (log.isDebugEnabled()) log.debug(logMessages[0] + endpoint);
            // Unlike the other two values, the operation is cast straight to `String` without
            // `QNameUtil`. A non-String field value throws `ClassCastException`, which is caught,
            // leaving the operation null.
            operation = (String) ReflectionUtil.getFieldValue(methodExecution.getInvokedObject(), endpointFieldNames);
            if (log.isDebugEnabled()) log.debug(logMessages[2] + operation);
        } catch (Exception e) {
            // Values read before the failure keep what was read; only the later ones remain null.
            log.warn(logMessages[1], e);
        }

    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getOperation() {
        return operation;
    }

    public String getParameter() {
        return parameter;
    }

    public String getServiceName() {
        return endpoint;
    }

    public String getOperationName() {
        return operation;
    }

    public String getSecondaryValue() {
        return parameter;
    }

    public String getLabel() {
        // No label is ever supplied for this call type.
        return null;
    }

    // Strings of length one get an extra XOR before the main decoding step.
    private static char[] decodeChars(String string) {
        char[] toks = string.toCharArray();
        // `toCharArray` gives a fresh array, so changing the first element leaves the source
        // string untouched.
        if (toks.length == 1) toks[0] ^= 'U';
        return toks;
    }

    // XORs each character with a five-character repeating key.
    private static String decodeString(char[] toks) {
        char[] decodedToks = toks;
        for (int i = 0, len = decodedToks.length; i < len; i++) {
            // The key character is picked by `i % 5`, so indexes 0, 5 and 10 share one key
            // character.
            decodedToks[i] ^= i % 5 == 0 ? 'O' : i % 5 == 1 ? '=' : i % 5 == 2 ? 'w' : i % 5 == 3 ? '\f' : 'U';
        }
        return new String(decodedToks).intern();
    }
}
