/*
 * Exit point for web service calls. createCallInfo produces a WebServiceExitCallData only when the
 * intercepted call has a target object. buildExitCall then wraps the environment and that call
 * info in a WebServiceCallInterceptor. The name and description are built once in the static
 * blocks by XORing each character with a mask that repeats every five characters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

public class WebServicesExitPoint extends WebServiceExitCall {
    private static final String name;

    static {
        String encoded = "";
        StringBuilder builder = new StringBuilder();
        for (char ch : encoded.toCharArray()) {
            // One character is appended per iteration, so builder.length() equals the current
            // character's index and selects its mask.
            int mask = switch (builder.length() % 5) {
            case 0 -> 13;
            case 1 -> 99;
            case 2 -> 108;
            case 3 -> 8;
            default -> 5;
            };
            builder.append((char) (ch ^ mask));
        }
        name = builder.toString().intern();
    }

    private static final String description;

    static {
        String encoded = "";
        StringBuilder builder = new StringBuilder();
        for (char ch : encoded.toCharArray()) {
            int mask = switch (builder.length() % 5) {
            case 0 -> 13;
            case 1 -> 99;
            case 2 -> 108;
            case 3 -> 8;
            default -> 5;
            };
            builder.append((char) (ch ^ mask));
        }
        description = builder.toString().intern();
    }

    @Override
    protected ExitCallContext createCallInfo(MethodExecutionEnvironment eventContext) {
        Object targetObject = eventContext.getInvokedObject();
        // A call with no target object, such as a static method, gets no call info.
        return targetObject == null ? null : new WebServiceExitCallData(eventContext);
    }

    @Override
    protected ExitCall buildExitCall(MethodExecutionEnvironment eventContext, ExitCallContext callInfo) {
        return new WebServiceCallInterceptor(eventContext, callInfo);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
