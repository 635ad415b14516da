/*
 * Concrete web service exit call that adds only a fixed vendor name on top of WebServiceExitCall3
 * and passes its constructor arguments straight through. The name is built once when the class
 * loads, by XOR-ing each character with a key chosen by its position modulo 5.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class DefaultWebServiceExitCall extends WebServiceExitCall3
{

    private static final String label;

    // Decodes the obfuscated vendor name.
    static {
        char[] cs = "".toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 110;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // Interned so every instance returns the same String object.
        label = new String(cs).intern();
    }

    public DefaultWebServiceExitCall(MethodExecutionEnvironment arms,
                                     ExitCallContext context) {
        super(arms, context);
    }    @Override
    protected String getVendorName() {
        // Read by the parent class wherever it needs the vendor name.
        return label;
    }

}
