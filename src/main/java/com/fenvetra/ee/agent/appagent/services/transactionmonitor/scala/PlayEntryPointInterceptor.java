/*
 * Starts and ends tracked transactions for calls whose second parameter, out of exactly two, is a
 * request, building on the servlet interceptor base. onMethodBeginTracked checks a config watcher
 * before the base class runs. createEntryPoint takes the request adapter from the parent context,
 * initializes it and publishes its correlation in CorrelationContext. attachEntryPoint stores that
 * correlation in the current transaction's property map, and onMethodEndTracked clears
 * CorrelationContext again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.CorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;

public class PlayEntryPointInterceptor extends ServletTransactionInterceptor {

    private static final Logger logger;
    /**
     * Used only by attachEntryPoint to reach the current transaction context.
     */
    private final AgentContext transactionMonitor = TransactionMonitorService4.getInstance();
    /**
     * Gates onMethodBeginTracked: when isFirstEnabled is false, the base begin logic is skipped
     * and null is returned.
     */
    private final ConfigPropertyWatcher requestFilter = ConfigPropertyWatcher.getInstance();
    private static final int interceptorId;

    private static final String[] decodedStrings;
    private static final String name;
    private static final String description;

    static {
        name = xorDecode(toXorChars(""));
        description = xorDecode(toXorChars(""));
        String[] strings = new String[5];
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
        strings[4] = xorDecode(toXorChars(""));
        decodedStrings = strings;
        logger = Logger.getLogger(xorDecode(toXorChars("")));
        // Fixed at class load from the registry enum's ordinal for this interceptor.
        interceptorId = FastInterceptorClassRegistry.Id.PlayEntryPointInterceptor.ordinal();
    }

    @Override
    public Object onMethodBeginTracked(Object objectToInstrument, String className, String methodName, Object[] methodParameters, int matchedIdx) {
        logger.debug(decodedStrings[2]);
        if (!requestFilter.isFirstEnabled()) {
            logger.debug(decodedStrings[3]);
            return null;
        }
        return super.onMethodBeginTracked(objectToInstrument, className, methodName, methodParameters, matchedIdx);
    }

    @Override
    public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] methodParameters, Throwable throwable, Object contextState, int matchedIdx) {
        logger.debug(decodedStrings[1]);
        // Cleared before the null-target check, so the correlation set in createEntryPoint is
        // removed even when the base end logic is skipped.
        CorrelationContext.clearCorrelation();
        if (target == null) {
            return;
        }
        super.onMethodEndTracked(target, returnValue, className, methodName, methodParameters, throwable, contextState, matchedIdx);
    }

    @Override
    protected TransactionContext3 createEntryPoint(TransactionContext parentContext, Object target, String className, String methodName, Object[] methodParameters, int matchedIdx) {
        Object payload = extractPayload(methodParameters);
        if (payload == null) {
            return null;
        }
        // Reuses the adapter already held by the parent context and returns that same object, so
        // the cast assumes the parent holds one of this type.
        ScalaHttpRequestAdapter pContext = (ScalaHttpRequestAdapter) parentContext.findContext(ScalaHttpRequestAdapter.class);
        pContext.initialize(payload, target, className);

        // Published here and cleared again in onMethodEndTracked.
        CorrelationContext.setCorrelation(pContext.getCorrelation());
        return pContext;
    }

    @Override
    protected boolean isMatchingEntry(Object target, String className, String methodName, Object[] methodParameters) {
        Object request = extractPayload(methodParameters);
        // A call matches only when a non-empty default name can be derived from the request; with
        // the wrong parameter count, the name lookup is given null.
        return !StringUtils.isEmpty(TransactionReflector.getDefaultName(logger, request));
    }

    private Object extractPayload(Object[] methodParameters) {
        Object payload;
        // Exactly two parameters are required: [a, req] yields req, while [req] or a null array
        // yields null and logs the array, which Arrays.toString renders as null for a null array.
        if (methodParameters != null && methodParameters.length == 2) {
            payload = methodParameters[1];
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[4] + Arrays.toString(methodParameters) + "");
            }
            payload = null;
        }
        return payload;
    }

    @Override
    protected void attachEntryPoint(TransactionContext parentContext, String className, TransactionContext3 trxContext) {
        ScalaHttpRequestAdapter playContext = (ScalaHttpRequestAdapter) trxContext;
        // Writes to the monitor's current transaction context rather than to parentContext, under
        // the first decoded key.
        transactionMonitor.getTransactionContext().getPropertyMap().put(decodedStrings[0], playContext.getCorrelation());
    }

    @Override
    protected Object getServletRequest(Object[] methodParameters) {
        // Follows the same two-parameter rule as createEntryPoint, so both see one request object.
        return extractPayload(methodParameters);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    private static char[] toXorChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // A one-char input is XORed with 0x46 here and with 44 in xorDecode, so its net key is
        // 0x6A; longer inputs pass through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x46;
        }
        return chars;
    }

    // Strings are stored XOR-encoded with a five-value rolling key
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
