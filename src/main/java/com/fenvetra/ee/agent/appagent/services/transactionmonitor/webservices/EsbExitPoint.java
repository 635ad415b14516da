/*
 * Detects ESB exit calls and describes every one of them the same way. handleExitCall names the
 * node with a fixed display name and passes that name on to the base class's processExitCall. The
 * exit point type is always ESB, and the identifying properties hold one entry mapping a fixed key
 * to that display name. The value-array, runtime-value and cache-key hooks only emit a trace
 * message and return null. All the strings are built once in the static initializer from unmask
 * followed by decode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class EsbExitPoint extends BaseExitCallDetector
{
    private static final String displayName;
    private static final String identifyingPropertyKey;
    private static final Logger logger;
    private static final String[] messages;

    static
    {
        // Slots 0, 1 and 2 hold the trace messages for createValueArray, getRuntimeValue and
        // getOldFashionedCacheKey, in that order.
        String[] values = new String[3];
        displayName = decode(unmask(""));
        identifyingPropertyKey = decode(unmask(""));
        values[0] = decode(unmask(""));
        values[1] = decode(unmask(""));
        values[2] = decode(unmask(""));
        messages = values;
        logger = Logger.getLogger(decode(unmask("")));
    }

    @Override
    public String[] createValueArray()
    {
        if (logger.isTraceEnabled()) {
            logger.trace(messages[0]);
        }
        return null;
    }

    @Override
    public String getRuntimeValue(ExitPointProperty entryContext, TransactionNode context, Object invokedObj)
    {
        if (logger.isTraceEnabled()) {
            logger.trace(messages[1]);
        }
        return null;
    }

    @Override
    public String getOldFashionedCacheKey(TransactionNode context, Object invokedObj)
    {
        if (logger.isTraceEnabled()) {
            logger.trace(messages[2]);
        }
        return null;
    }

    @Override
    public void handleExitCall(Object invokedObj, String targetClassName, String methodName, Object[] o, Throwable throwable, Object res, TransactionSnapshotContext currentTransactionService, TransactionNode tc)
    {
        // The node receives the name before the base processing runs, and the base class gets the
        // same string, so both always agree.
        tc.setName(displayName);
        super.processExitCall(invokedObj, targetClassName, methodName, o, throwable, res, tc, displayName);
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String targetClass, String methodName, Object[] methodParams, Throwable error, Object result, TransactionNode tc, Map<String, String> exitCallProperties, Map<String, String> exitCallContext)
    {
        // None of the arguments are used, so every ESB call gets the same name.
        return displayName;
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.ESB;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String targetClass, String methodName, Object[] methodParams, Throwable error, Object result, TransactionNode tc)
        throws Exception 
    {
        // A new map is built on each call, so a caller that changes it does not affect later
        // calls.
        Map<String, String> props = new HashMap<String, String>();
        props.put(identifyingPropertyKey, displayName);
        return props;
    }

    // First step of decoding an obfuscated string literal.
    private static char[] unmask(String value)
    {
        // Only a one-character input is changed, by XOR with 3; longer inputs pass through
        // unchanged to decode.
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 3;
        }
        return chars;
    }

    // Second step of decoding an obfuscated string literal: XOR with a repeating five-value key.
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int k;
            // The key depends on the index modulo 5. For example, index 7 gives 7 % 5 = 2, which
            // selects key 56.
            switch (i % 5) {
                case 0:
                    k = 59;
                    break;
                case 1:
                    k = 15;
                    break;
                case 2:
                    k = 56;
                    break;
                case 3:
                    k = 104;
                    break;
                default:
                    k = 3;
            }
            // XOR is its own inverse, so applying the same key sequence twice gives back the
            // input.
            chars[i] = (char) (chars[i] ^ k);
        }
        // Interning makes equal results share one instance.
        return new String(chars).intern();
    }
}
