/*
 * Server-side hook that takes a correlation id out of a Map passed as the fifth or sixth call
 * argument and sets it as the correlation header on CorrelationContext. Because the entry is
 * removed, code that reads the map after the hook no longer sees that key. Exceptions raised
 * during the lookup are logged as warnings and do not propagate. When a map is found and
 * AgentFlags.counter is non-zero, the method inverts the shared AgentFlags.flag, which
 * JBossRemotingServerInterceptor reads before it updates the counter. The begin hook returns null,
 * and the end hook throws IllegalStateException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class JBossRemoting3ServerInterceptor extends AbstractInterceptor {

    private final static int interceptorId=FastInterceptorClassRegistry.Id.JBossRemoting3ServerCorrelationInterceptor.ordinal();

    static Logger log = Logger.getLogger(decodeString(decodeChars("")));
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final String strings[];

    public int getInterceptorId() {
        return interceptorId;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public Object onMethodBeginTracked(Object objectInstance, String className, String methodName, Object params[], int epoch) 
 {
        // Snapshot of the shared counter. When it is zero, the method returns before the flag
        // toggle and the trace log.
        int counter = AgentFlags.counter;
        try {
            Object map = null;
            // params[4] is read inside the try block, so a call with fewer than five arguments
            // ends in the warning log. The sixth slot is tried only when the fifth is not a Map;
            // with six arguments and a String in slot 4, a Map in slot 5 is used.
            if(params[4] instanceof Map)
                map =params[4];
            else
            if(params.length >= 6 && (params[5] instanceof Map))
                map =params[5];
            if(map != null) {
                // remove both returns the value and deletes it from the map. A non-String value
                // makes the cast throw ClassCastException, which is caught below.
                String corrId = (String)((Map)map).remove(strings[2]);
                if(corrId != null) {
                    CorrelationContext.getInstance().setCorrelationHeader(corrId);
                    if(log.isDebugEnabled())
                        log.debug(strings[0] + corrId);
                }
                if(counter == 0)
                    return null;
                // Each call that finds a map while counter is non-zero inverts the flag, so two
                // such calls leave it as it was.
                AgentFlags.flag = !AgentFlags.flag;
            }
            // Reached when no map was found, or after the flag toggle.
            if(log.isTraceEnabled())
                log.trace(strings[1]);
        }
        catch(Exception ex) {
            log.warn((new StringBuilder()).append(strings[3]).append(MethodExecutionEnvironment.toString(objectInstance, className, methodName, params)).toString(), ex);
        }
        return null;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    public void onMethodEndTracked(Object objectInstance, Object returnValue, String className, String methodName, Object params[], Throwable throwable, Object callResult, int epoch) 
 {
        throw new IllegalStateException(strings[4]);
    }

    // XOR-decodes a string constant with a cycle of five keys
    private static String decodeString(char ac[]) {
        // The char array is rewritten in place, so callers must not reuse the array they pass in.
        int i = 0;
        for(int j = ac.length; j > i;) {
            char c = ac[i];
            switch(i % 5) {
            case 0: // '\0'
                c = (char)(c ^ 0x1a);
                break;

            case 1: // '\001'
                c = (char)(c ^ 0x44);
                break;

            case 2: // '\002'
                c = (char)(c ^ 0x66);
                break;

            case 3: // '\003'
                c = (char)(c ^ 0x3d);
                break;

            default:
                c = (char)(c ^ 0x16);
                break;
            }
            ac[i] = c;
            i++;
        }

        return (new String(ac)).intern();
    }

    /**
     * A one-character input gets one extra XOR with the index-4 key; longer inputs are returned
     * unchanged.
     */
    private static char[] decodeChars(String s) {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] = (char)(ac[0] ^ 0x16);
        return ac;
    }

    static {
        // Static initializers run in textual order, so log is created before this block. Index 2
        // holds the map key, 0 and 1 log texts, 3 the warning prefix and 4 the end-hook error.
        interceptorName = decodeString(decodeChars(""));
        interceptorDescription = decodeString(decodeChars(""));
        strings = (new String[] {
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
        });
    }
}
