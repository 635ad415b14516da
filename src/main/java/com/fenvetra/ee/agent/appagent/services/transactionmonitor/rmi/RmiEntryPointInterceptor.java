/*
 * Handles incoming RMI calls as entry points by reading a correlation id from the call's first
 * argument through a reflective method call. The id is stored in the CorrelationContext singleton
 * before the Spring bean transaction monitor runs, and isEnabledForInvocation reads it back, so
 * the id has to be stored first. attachEntryPoint is empty, so the caller spec is not attached
 * here. Names, log text and the logger are set up by static initializers whose order matters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SpringBeanTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RmiEntryPointInterceptor extends SpringBeanTransactionMonitor {

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public Object onMethodBeginTracked(Object obj, String methodClass, String methodName,
                                        Object[] params, int tag)
    {
        // The id is extracted and stored on every call, and null is passed when none is found, so
        // an id left from an earlier call is replaced before the base class runs.
        CorrelationContext.getInstance().setCorrelationId(extractCorrelationId(params));
        return super.onMethodBeginTracked(obj, methodClass, methodName, params, tag);
    }



    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    protected boolean isEnabledForInvocation(Object obj, String instanceName, String methodName, Object[] params) {
        // Enabled only when onMethodBeginTracked has stored a non-null id in CorrelationContext.
        if (CorrelationContext.getInstance().getCorrelationId() != null) {
            return true;
        }
        return false;
    }

    
    /**
     * Left empty, so no caller spec is attached to the transaction context.
     */
    @Override
    protected void attachEntryPoint(TransactionContext context, String instanceName, 
                                TransactionContext3 callerSpec) 
    {
    }


    // reads the correlation id from the first param through a reflective method call
    private String extractCorrelationId(Object[] params) {
        final boolean traceEnabled = logger.isTraceEnabled();
        if (traceEnabled) {
            logger.trace(strings[5]);
        }
        
        String correlationId = null;
        
        
        // A null or empty params array, or a null first argument, skips the lookup and yields
        // null.
        if (params != null && params.length > 0) {
            Object param = params[0];
            if (param != null) {
                
                try {
                    // Calls the method named by strings[3] with a single String parameter and
                    // CorrelationHeaders.HEADER_NAME_ARGS; a result that isn't a String throws
                    // ClassCastException, which is not caught here.
                    correlationId = (String) ReflectionUtil.invokeMethod(param, strings[3],
                        paramTypes, CorrelationHeaders.HEADER_NAME_ARGS);

                    if (logger.isDebugEnabled()) {
                        if (correlationId != null) {
                            logger.debug(strings[2] + correlationId + strings[4]);
                        } else {
                            logger.debug(strings[1]);
                        }
                    }
                } catch (ReflectionException e) {
                    // Suppressed reflection errors are dropped silently, and correlationId stays
                    // null.
                    if (!e.isSuppressed()) {
                        // log the error
                        logger.warn(strings[0], e);
                    }
                }
            }
        }
        return correlationId;
    }

    private static final String name;

    private static final String description;

    static {
        String[] obfuscatedStrings = new String[2];
        obfuscatedStrings[1] = decodeString("".toCharArray());
        obfuscatedStrings[0] = decodeString("".toCharArray());
        name = obfuscatedStrings[0];
        description = obfuscatedStrings[1];
    }

    private static final String[] strings;
    
    static {
        String[] obfuscatedStrings = new String[6];
        obfuscatedStrings[5] = decodeString("".toCharArray());
        obfuscatedStrings[4] = decodeString("".toCharArray());
        obfuscatedStrings[3] = decodeString("".toCharArray());
        obfuscatedStrings[2] = decodeString("".toCharArray());
        obfuscatedStrings[1] = decodeString("".toCharArray());
        obfuscatedStrings[0] = decodeString("".toCharArray()); 
        strings = obfuscatedStrings;
    }

    /**
     * Enum position in the fast interceptor registry, used as this interceptor's id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringRMIEntryPointInterceptor
                                             .ordinal();

    /**
     * The logger is named after the decoded interceptor name, so it depends on the name block
     * above.
     */
    private static final Logger logger = Logger.getLogger(name);

    // Parameter types of the reflective correlation id lookup.
    private static final Class[] paramTypes = new Class[]{
        String.class,
    };

    /**
     * Unlike the other classes, there is no single-character step here: the array from toCharArray
     * is XORed in place with a key chosen by index mod 5, for example index 9 gives 9 % 5 = 4 and
     * uses 58, and the result is interned.
     */
    private static String decodeString(char[] chars) {
        int n = chars.length;
        for (int i = 0; i < n; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char)(chars[i] ^ 108);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 84);
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 86);
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 71);
                    break;
                default:
                    chars[i] = (char)(chars[i] ^ 58);
            }
        }
        return new String(chars).intern();
    }
}
