/*
 * Intercepts web service calls. At each method begin it creates a WebServiceExitCall2 and keeps it
 * in the exitCall field. When the base class then asks for call info, createCallInfo returns that
 * object, and buildExitCall wraps it in a WebServiceUriExitCall. When discovery is matched, the
 * interceptor first checks reflectively whether a field of the invoked object holds an object
 * whose class name contains a marker string. Calls through such RPC stubs whose second parameter
 * class has no cached interface name in ClassNameCache are held back from the base class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Web service interceptor that uses a WebServiceExitCall2 as call info and builds
 * UriWebServiceExitCall exit calls from it.
 */
public class WebServiceEntryInterceptor2 extends WebServiceExitCall {
    private static final Logger log;
    /**
     * Per-instance state, replaced on every onMethodBegin and read by createCallInfo and
     * buildExitCall, so those hooks rely on onMethodBegin having run first on this instance.
     */
    WebServiceExitCall2 exitCall = null;

    private static final String[] strings = {decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare(""))};

    static {
        log = Logger.getLogger(decode(prepare("")));
    }

    public WebServiceEntryInterceptor2() {
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment methodExecutionEnvironment) {
        // When this flag is clear, a discovery-matched call reaches super.onMethodBegin once,
        // unless it is an uncached RPC stub, in which case it is skipped. Without a discovery
        // match, control falls through to the final super call.
        boolean flag = AgentFlags.entryInterceptorFlag;
        // Created before the discovery check so getCachedClassName is available below and the base
        // class hooks find the object for this call.
        exitCall = new WebServiceExitCall2(methodExecutionEnvironment);
        if (WebServiceExitCall3.isDiscoveryMatched()) {
            boolean isRPCStub = false;
            try {
                // If the reflective read fails, isRPCStub stays false and the call is handled as a
                // non-stub call. Ignorable errors are not logged.
                Object fieldValue = ReflectionUtil.getFieldValue(methodExecutionEnvironment.getInvokedObject(), strings[5]);
                // A null field value means the call is not an RPC stub.
                isRPCStub = fieldValue != null && fieldValue.getClass().getName().contains(strings[4]);
            } catch (ReflectionException2 e) {
                if (!e.isIgnorable()) {
                    log.error(strings[2], e);
                }
            }
            // skips the call when the stub's parameter class has no cached name
            if (isRPCStub && methodExecutionEnvironment.getParamValues() != null &&
                    methodExecutionEnvironment.getParamValues().length >= 2 &&
                    exitCall.getCachedClassName(methodExecutionEnvironment.getParamValues()[1].getClass()) == null) {
                // A skipped stub call is recorded only at debug level.
                if (log.isDebugEnabled()) {
                    log.debug(strings[3]);
                    if (flag) {
                        super.onMethodBegin(methodExecutionEnvironment);
                    }
                }
            } else {
                super.onMethodBegin(methodExecutionEnvironment);
            }
            if (!flag) {
                return;
            }
        }
        super.onMethodBegin(methodExecutionEnvironment);
    }

    @Override
    public String getName() {
        return strings[0];
    }

    public String getDescription() {
        return strings[1];
    }

    /**
     * The exitCallInfo argument is not used; the field holds the same object that createCallInfo
     * returned for this call.
     */
    @Override
    protected ExitCall buildExitCall(MethodExecutionEnvironment methodExecutionEnvironment, ExitCallContext exitCallInfo) {
        return new WebServiceUriExitCall(methodExecutionEnvironment, exitCall);
    }

    @Override
    protected ExitCallContext createCallInfo(MethodExecutionEnvironment methodExecutionEnvironment) {
        return exitCall;
    }

    // Decoding of the XOR-masked string constants.
    private static char[] prepare(String s) {
        // Only one-character inputs get an extra XOR before decode.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4a;
        }
        return chars;
    }

    /**
     * Uses the same five-key cycle by index mod 5 as the other classes, with keys of its own, and
     * interns the result.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
