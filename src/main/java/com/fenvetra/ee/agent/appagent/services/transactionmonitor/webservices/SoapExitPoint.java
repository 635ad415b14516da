/*
 * Supplies the parts of a SOAP exit call. `createCallInfo` wraps the execution environment in a
 * `ReflectiveWebServiceExitCall`, and `buildExitCall` turns that context into a
 * `VendorWebServiceExitCall`. Name and description are fixed when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

public class SoapExitPoint extends WebServiceExitCall {

    private static final String name = decodeString("");
    private static final String description = decodeString("");

    @Override
    protected ExitCallContext createCallInfo(MethodExecutionEnvironment mee) {
        return new ReflectiveWebServiceExitCall(mee);
    }

    @Override
    protected ExitCall buildExitCall(MethodExecutionEnvironment mee, ExitCallContext exitCallData) {
        return new VendorWebServiceExitCall(mee, exitCallData);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Each character is XORed with a key picked by its index mod 5: 29, 96, 62, 32, 43. For
     * example, index 6 gives 6 % 5 = 1, so key 96. Unlike the sibling helpers, there is no extra
     * step for a one-character input.
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
