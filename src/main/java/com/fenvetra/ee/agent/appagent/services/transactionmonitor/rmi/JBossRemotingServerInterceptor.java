/*
 * Server-side hook that takes the invocation request from the first call argument and reads a Map
 * field from it by reflection. It removes a correlation id from that map and stores it as the
 * correlation header on CorrelationContext. After the lookup block it increments the shared
 * AgentFlags.counter whenever AgentFlags.flag is set. That flag is toggled by
 * JBossRemoting3ServerInterceptor, and the other two server hooks read the counter to choose their
 * path. The begin hook returns null, and the end hook throws IllegalStateException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class JBossRemotingServerInterceptor extends AbstractInterceptor {

    private final static int interceptorId=FastInterceptorClassRegistry.Id.JBossRemotingServerCorrelationInterceptor.ordinal();

    static Logger log = Logger.getLogger(decodeString(decodeChars("")));
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final String strings[];

    static {
        interceptorName = decodeString(decodeChars(""));
        interceptorDescription = decodeString(decodeChars(""));        
        // Index 1 holds the payload field name, 4 the map key, 2 the warning prefix, 5 the
        // end-hook error, and 0 and 3 log texts.
        strings = (new String[] {
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
        });
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public Object onMethodBeginTracked(Object invoker, String className, String methodName, Object params[], int epoch) {
        int counter = AgentFlags.counter;
        // Precondition: params is not empty. This read is outside the try block, so an empty array
        // throws out of the method and the counter update is skipped.
        Object invocationRequest = params[0];
        // With a payload present and counter zero, the break skips the trace log. On every path,
        // including a caught exception, control then reaches the flag check.
        readPayload: {
            try {
                Map payload = (Map) ReflectionUtil.getFieldValue(invocationRequest, strings[1]);
                if(payload != null) {
                    // remove deletes the entry so later readers of the payload do not see it. A
                    // non-String value throws ClassCastException, which is caught below.
                    String corrId = (String) payload.remove(strings[4]);
                    if(corrId != null) {
                        CorrelationContext.getInstance().setCorrelationHeader(corrId);
                        if(log.isDebugEnabled())
                            log.debug(strings[3] + corrId);
                    }
                    if(counter == 0)
                        break readPayload;
                }
                
                // Reached when the payload is null or counter is non-zero.
                if(log.isTraceEnabled())
                    log.trace(strings[0]);
            }
            catch(Exception ex) {
                log.warn(strings[2] + MethodExecutionEnvironment.toString(invoker, className, methodName, params), ex);
            }
        }
        
        // The counter read at the top is incremented and written back; with counter 2 and flag
        // true, AgentFlags.counter becomes 3.
        if(AgentFlags.flag)
        {counter++; AgentFlags.counter = counter;}
        
        return null;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    public void onMethodEndTracked(Object invoker, Object result, String className, String methodName, Object params[], Throwable exception, Object userData, int epoch) {
        throw new IllegalStateException(strings[5]);
    }

    // XOR-decodes a string constant with a cycle of five keys
    private static String decodeString(char ac[]) {
        // Keys cycle every five indexes, so index 9 uses the same key as index 4.
        int i = 0;
        for(int j = ac.length; j > i;) {
            char c = ac[i];
            switch(i % 5) {
            case 0: // '\0'
                c = (char)(c ^ 0x62);
                break;

            case 1: // '\001'
                c = (char)(c ^ 7);
                break;

            case 2: // '\002'
                c = (char)(c ^ 0x4c);
                break;

            case 3: // '\003'
                c = (char)(c ^ 0x23);
                break;

            default:
                c = (char)(c ^ 0x70);
                break;
            }
            ac[i] = c;
            i++;
        }

        return (new String(ac)).intern();
    }

    /**
     * Only a one-character input is changed here, by the same key decodeString applies at index 4.
     */
    private static char[] decodeChars(String s) {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] = (char)(ac[0] ^ 0x70);

        return ac;
    }
}
