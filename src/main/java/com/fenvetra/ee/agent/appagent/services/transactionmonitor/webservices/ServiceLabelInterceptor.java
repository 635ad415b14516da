/*
 * Reports web-service exit calls exactly as WebServiceExitCall3 does, but supplies its own vendor
 * name, label, which is decoded once when the class is initialised.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class ServiceLabelInterceptor extends WebServiceExitCall3 {
    private static final String label;

    public ServiceLabelInterceptor(final MethodExecutionEnvironment methodExecutionEnvironment, final ExitCallContext exitCallContext) {
        super(methodExecutionEnvironment, exitCallContext);
    }

    @Override
    protected String getVendorName() {
        return ServiceLabelInterceptor.label;
    }

    static {
        // XOR-decode the embedded label
        final char[] labelChars = "".toCharArray();
        // Each character is XORed with a key chosen by its position modulo 5. For example, index 6
        // gives 6 % 5 = 1 and uses ':'.
        for (int i = 0; i < labelChars.length; ++i) {
            char key;
            switch (i % 5) {
                case 0:
                    key = 'A';
                    break;
                case 1:
                    key = ':';
                    break;
                case 2:
                    key = '=';
                    break;
                case 3:
                    key = ' ';
                    break;
                default:
                    key = ']';
                    break;
            }
            labelChars[i] = (char)(labelChars[i] ^ key);
        }
        // Interned, so every call to getVendorName returns the same instance.
        label = new String(labelChars).intern();
    }
}
