/*
 * Fills the two factory hooks of WebServiceExitCall. createCallInfo builds a
 * WebServiceExitCallContext from the method environment, and buildExitCall wraps the environment
 * and that context in a ServiceNameHandler. The name and description are computed once in the
 * static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

/**
 * Web service interceptor whose call info is a WebMethodsCallInfo and whose
 * exit calls are WebMethodsExitCall instances.
 */
public class WebMethodsInterceptor extends WebServiceExitCall {

    public WebMethodsInterceptor() {}

    /**
     * Called with the current method environment; the returned context is what buildExitCall
     * receives as exitCallInfo.
     */
    @Override
    protected ExitCallContext createCallInfo(MethodExecutionEnvironment methodExecutionEnvironment) {
        return new WebServiceExitCallContext(methodExecutionEnvironment);
    }

    /**
     * Both the environment and the context from createCallInfo are handed to the
     * ServiceNameHandler constructor.
     */
    @Override
    protected ExitCall buildExitCall(MethodExecutionEnvironment methodExecutionEnvironment, ExitCallContext exitCallInfo) {
        return new ServiceNameHandler(methodExecutionEnvironment, exitCallInfo);
    }

    private static final String name;
    private static final String description;

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the description computed in the static block.
     */
    public String getDescription() {
        return description;
    }

    // XOR-decodes the name and description constants
    static {
        // The loop below and the one for description apply the same five keys, chosen by index mod
        // 5; for example, index 6 gives 6 % 5 = 1 and so uses the second key.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal values share one String instance.
        name = new String(chars).intern();

        char[] chars2 = "".toCharArray();
        for (int i2 = 0; i2 < chars2.length; i2++) {
            int key;
            switch (i2 % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars2[i2] = (char) (chars2[i2] ^ key);
        }
        // Assigned last, after the second loop has transformed chars2 in place.
        description = new String(chars2).intern();
    }
}
