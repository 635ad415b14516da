/*
 * Provides the two factory hooks of WebServiceExitCall for web-service calls. createCallInfo
 * gathers the call's details into a new WebServiceExitCallInfo, and buildExitCall wraps a given
 * context in a ServiceLabelInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

public class WebServiceInterceptor extends WebServiceExitCall {
    private static final String interceptorName;
    private static final String interceptorDescription;

    static {
        // Unlike the sibling classes, there is no toChars step, so even one-char values get only
        // the key XOR in decode.
        interceptorDescription = decode("".toCharArray());
        interceptorName = decode("".toCharArray());
    }

    // Decodes with a repeating five-char XOR key.
    private static String decode(char[] cArr) {
        char[] cArr2 = cArr;
        for (int i = 0; i < cArr2.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: key = 11; break;
                case 1: key = 16; break;
                case 2: key = 127; break;
                case 3: key = 48; break;
                default: key = 11;
            }
            cArr2[i] = (char) (cArr2[i] ^ key);
        }
        return new String(cArr2).intern();
    }

    @Override
    protected ExitCallContext createCallInfo(MethodExecutionEnvironment meth) {
        // A new info object is built for each call, and its constructor reads the parameter values
        // and invoked object of meth.
        return new WebServiceExitCallInfo(meth);
    }

    @Override
    protected ExitCall buildExitCall(MethodExecutionEnvironment meth, ExitCallContext webService) {
        // The given context is passed on unchanged together with the same execution environment.
        return new ServiceLabelInterceptor(meth, webService);
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }
}
