/*
 * Web-service exit-call interceptor that turns an intercepted invocation into a WebServiceCallInfo
 * context and a JaxRpcServiceDetector exit call, and builds no context when the invocation has no
 * target object. Its name and description are fixed once in the static initializer by an XOR
 * transform over char arrays.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

public class WebServiceEntryInterceptor extends WebServiceExitCall {
    private static final String name;
    private static final String description;

    static {
        name = decodeString("".toCharArray());
        description = decodeString("".toCharArray());
    }

    @Override
    protected ExitCallContext createCallInfo(MethodExecutionEnvironment data) {
        // A static or target-less invocation gets no call context.
        if (data.getInvokedObject() == null) {
            return null;
        }

        return new WebServiceCallInfo(data);
    }

    @Override
    protected ExitCall buildExitCall(MethodExecutionEnvironment invocationData, ExitCallContext info) {
        return new JaxRpcServiceDetector(invocationData, info);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * XORs each char in place with a key that cycles over five positions, so the input array is
     * overwritten; the result is interned so equal strings share one instance.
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
     * The key repeats every five chars: positions 0, 5 and 10 use 73, and positions 4 and 9 fall
     * through to the default 91.
     */
    private static int mask(int i)
    {
        switch (i % 5) {
            case 0: return 73;
            case 1: return 12;
            case 2: return 33;
            case 3: return 116;
        }

        return 91;
    }

}
