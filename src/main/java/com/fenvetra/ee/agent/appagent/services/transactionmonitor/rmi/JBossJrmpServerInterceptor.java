/*
 * Server-side hook that runs when an incoming invocation begins and copies its correlation value
 * into the shared CorrelationContext singleton. It takes the invocation object from the first call
 * argument and reads a Map field from it by reflection. It looks up one entry in that map, then
 * reads a String field from the entry and stores it as the correlation header. The begin hook
 * always returns null, so nothing is handed to the end hook, which throws IllegalStateException if
 * called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class JBossJrmpServerInterceptor extends AbstractInterceptor {

    /**
     * Ordinal of this interceptor's constant in the fast interceptor registry enum;
     * getInterceptorId returns it.
     */
    private final static int interceptorId=FastInterceptorClassRegistry.Id.JBossJRMPServerCorrelationInterceptor.ordinal();

    private static Logger log = Logger.getLogger(decodeString(decodeChars("")));
    private static final String interceptorName;
    private static final String interceptorDescription;
    /**
     * Indexed texts: 1 names the invocation's map field, 5 the map key, 2 the entry's header
     * field, 0 the end-hook error, 4 the warning prefix, and 3, 6 and 7 debug messages.
     */
    private static final String strings[];

    static {
        interceptorDescription = decodeString(decodeChars(""));
        interceptorName = decodeString(decodeChars(""));
        strings = (new String[] {
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
        });
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Returning true asks for the call arguments to be passed to onMethodBeginTracked, which reads
     * params[0].
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * Precondition: params holds at least one element; params[0] is read before the try block, so
     * an empty array throws ArrayIndexOutOfBoundsException out of this method instead of being
     * logged.
     */
    public Object onMethodBeginTracked(Object invoker, String className, String methodName, Object params[], int epoch) {
        // Reads the shared AgentFlags.counter once. When it is zero and the map exists, the method
        // returns right after the map is handled; otherwise control falls through to the trailing
        // debug log.
        int counter = AgentFlags.counter;
        // The debug level is checked once and reused for all three debug messages.
        boolean isLegacyDebugEnabled = log.isDebugEnabled();
        Object invocation = params[0];
        try {
            // A missing field, a reflective failure or a non-Map value throws here and is handled
            // by the catch below.
            Map attms = ((Map) ReflectionUtil.getFieldValue(invocation, strings[1]));
            if(attms != null) {
                Object corrId = attms.get(strings[5]);
                String corrHeader;
                // The labelled block lets a found entry with counter zero skip the strings[3]
                // debug message. A null entry always logs that message, and so does any entry
                // while counter is non-zero.
                checkCorrId: {
                    if(corrId != null) {
                        corrHeader = (String) ReflectionUtil.getFieldValue(corrId, strings[2]);
                        // An entry whose header field is null leaves the correlation context
                        // unchanged.
                        if(corrHeader != null) {
                            CorrelationContext.getInstance().setCorrelationHeader(corrHeader);
                            if(isLegacyDebugEnabled)
                                log.debug(strings[7] + corrHeader);
                        }
                        if(counter == 0)
                            break checkCorrId;
                    }
                    if(isLegacyDebugEnabled)
                        log.debug(strings[3]);
                }
                if(counter == 0)
                    return null;
            }
            // Reached when the map field is null or when counter is non-zero.
            if(isLegacyDebugEnabled)
                log.debug(strings[6]);
        }
        catch(Exception ex) {
            // The warning includes the full call description, and the method still returns null,
            // so the intercepted call goes ahead.
            log.warn(strings[4] + MethodExecutionEnvironment.toString(invoker, className, methodName, params), ex);
        }
        return null;
    }

    public void onMethodEndTracked(Object invoker, Object result, String className, String methodName, Object params[], Throwable exception, Object userData, int epoch) {
        throw new IllegalStateException(strings[0]);
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    // XOR-decodes a string constant with a cycle of five keys
    private static String decodeString(char ac[]) {
        int i = 0;
        for(int j = ac.length; j > i;) {
            char c = ac[i];
            switch(i % 5) {
            case 0: // '\0'
                c = (char)(c ^ 0x5e);
                break;

            case 1: // '\001'
                c = (char)(c ^ 0x30);
                break;

            case 2: // '\002'
                c = (char)(c ^ 0x61);
                break;

            case 3: // '\003'
                c = (char)(c ^ 5);
                break;

            default:
                c = (char)(c ^ 0xb);
                break;
            }
            ac[i] = c;
            i++;
        }

        return (new String(ac)).intern();
    }

    /**
     * A one-character input gets one extra XOR with the index-4 key before decodeString; longer
     * inputs pass through unchanged.
     */
    private static char[] decodeChars(String s) {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] = (char)(ac[0] ^ 0xb);

        return ac;
    }
}
