/*
 * Exit-call data for a web-service call, built from the invocation's first parameter and its
 * target object. Node name, error message and resolved value come from a WebServiceCallData that
 * wraps the first parameter, and the node name falls back to a reflective read of the target. The
 * operation name is fetched once by reflection on the first parameter, reduced to a QName local
 * part and cached, and any failure is cached as an empty string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceExitCallData extends ExitCallDataBase {
    /**
     * Operation-name cache: null means not yet computed, and any other value, "" included, is
     * returned without a new lookup.
     */
    String cached = null;

    public WebServiceExitCallData(MethodExecutionEnvironment data) {
        super(data);
        int mode = RuntimeFlags.modeFlag;
        // Needs at least one parameter; an empty parameter array throws
        // ArrayIndexOutOfBoundsException here.
        MetadataProvider paramReader = new WebServiceInfo(data.getParamValues()[0]);

        callData = new WebServiceCallData(paramReader);
        ReflectiveStringReader targetReader = new ReflectiveStringReader(data.getInvokedObject());
        fallbackReader = new FallbackNameReader(targetReader);
        if (mode != 0) {
            RuntimeFlags.primaryToggle = !RuntimeFlags.primaryToggle;
        }
    }

    @Override
    public String getOperationName() {
        if (cached != null) {
            return cached;
        }

        try {
            // Calls a one-String-argument method on the first parameter with lookupArgs, then a
            // no-argument method on its result; both method names are fixed in the static block.
            Object stub = ReflectionUtil.invokeWithArgs(environment.getParamValues()[0], lookupMethodName,
                    ReflectConstants.STRING_PARAM_TYPES, lookupArgs);
            Object qname = ReflectionUtil.invokeNoArgs(stub, valueMethodName);

            // A null QName means nothing to name, so "" is cached and the lookup is not repeated.
            if (qname != null) {
                cached = QNameUtil.getLocalPart2(qname);
                if (log.isDebugEnabled()) {
                    log.debug(strings[0] + cached);
                    if (RuntimeFlags.modeFlag != 0) {
                        cached = "";
                    }
                }
            } else {
                cached = "";
            }
        } catch (ReflectionException2 re) {
            if (!re.isSuppressed()) {
                log.warn(strings[1], re);
            }

            cached = "";
        }
        return cached;
    }

    @Override
    public String getErrorMessage() {
        // Null passes through unchanged; otherwise surrounding whitespace is removed, so " op "
        // becomes "op".
        String callName = callData.getErrorMessage();

        if (callName != null) {
            callName = callName.trim();
        }
        return callName;
    }

    @Override
    public String getResolvedValue() {
        return callData.getResolvedValue().trim();
    }

    @Override
    public String getNodeName() {
        // Only null triggers the fallback to the name read reflectively from the target; an empty
        // string is returned as it is.
        String resolvedName = callData.getNodeName();
        if (resolvedName == null) {
            return fallbackReader.readName();
        }

        return resolvedName;
    }

    private static final String[] strings;
    private WebServiceCallData callData;
    private FallbackNameReader fallbackReader;
    public static final String lookupMethodName;
    public static final String lookupArgName;
    public static final String valueMethodName;
    /**
     * Single-element argument array for the lookup call, holding lookupArgName.
     */
    private static final Object[] lookupArgs;
    private static Logger log;

    static {
        // lookupArgName must be assigned before lookupArgs is built from it below.
        int strCount = 2;
        String[] temp = new String[strCount];
        int i = 0;
        lookupArgName = decodeString(toXorChars(""));
        valueMethodName = decodeString(toXorChars(""));
        lookupMethodName = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        strings = temp;
        lookupArgs = new Object[]{lookupArgName};

        log = Logger.getLogger(decodeString(toXorChars("")));
    }

    /**
     * An input of exactly one char gets an extra XOR with 0x2A before decodeString; inputs of any
     * other length pass through unchanged.
     */
    private static char[] toXorChars(String input)
    {
        char[] maskedString = input.toCharArray();
        if (maskedString.length == 1) {
            maskedString[0] = (char)(maskedString[0] ^ 0x2A);
        }
        return maskedString;
    }

    /**
     * XORs each char in place with a five-position cycling key and interns the result so equal
     * strings share one instance.
     */
    private static String decodeString(char[] encodedChars)
    {
        int len = encodedChars.length;
        for (int i = 0; i < len; i++) {
            encodedChars[i] = (char) (encodedChars[i] ^ mask(i));
        }

        return new String(encodedChars).intern();
    }

    /**
     * Key by i % 5: 6, 6, 58, 59, then 42 for remainder 4; for example position 8 uses 59.
     */
    private static int mask(int i)
    {
        switch (i % 5) {
            case 0: return 6;
            case 1: return 6;
            case 2: return 58;
            case 3: return 59;
        }
        return 42;
    }
}
