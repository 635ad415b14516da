/*
 * Defines the XFire web-service entry point: a fixed interceptor id, a decoded name and
 * description, and one shared XFireInterceptorHandler, all set up in the static initializer. The
 * getters and createCallDescriptor only return those static values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class XFireServiceInterceptorDefinition extends AbstractWebServiceEntryPoint {
    private static final int interceptorId;
    private static XFireInterceptorHandler interceptorHandler;
    private static final String name;
    private static final String description;

    /**
     * The id is the ordinal of an enum constant, so reordering FastInterceptorClassRegistry.Id
     * changes it.
     */
    public int getInterceptorId() {
        return XFireServiceInterceptorDefinition.interceptorId;
    }

    @Override
    protected InterceptionHandler createCallDescriptor() {
        // Returns the one handler created in the static initializer, shared by all instances and
        // calls.
        return XFireServiceInterceptorDefinition.interceptorHandler;
    }

    public String getName() {
        return XFireServiceInterceptorDefinition.name;
    }

    public String getDescription() {
        return XFireServiceInterceptorDefinition.description;
    }

    static {
        // XOR-decode the embedded name
        final char[] nameChars = "".toCharArray();
        // Each character is XORed with a key chosen by position modulo 5. For example, index 5
        // gives 5 % 5 = 0 and uses '\''.
        for (int i = 0; i < nameChars.length; ++i) {
            char key;
            switch (i % 5) {
                case 0:
                    key = '\'';
                    break;
                case 1:
                    key = '\\';
                    break;
                case 2:
                    key = 'E';
                    break;
                case 3:
                    key = 'J';
                    break;
                default:
                    key = 'Q';
                    break;
            }
            nameChars[i] = (char)(nameChars[i] ^ key);
        }
        name = new String(nameChars).intern();
        // XOR-decode the embedded description
        final char[] descriptionChars = "".toCharArray();
        // Uses the same five-key cycle as the name.
        for (int i = 0; i < descriptionChars.length; ++i) {
            char key;
            switch (i % 5) {
                case 0:
                    key = '\'';
                    break;
                case 1:
                    key = '\\';
                    break;
                case 2:
                    key = 'E';
                    break;
                case 3:
                    key = 'J';
                    break;
                default:
                    key = 'Q';
                    break;
            }
            descriptionChars[i] = (char)(descriptionChars[i] ^ key);
        }
        description = new String(descriptionChars).intern();
        interceptorId = FastInterceptorClassRegistry.Id.XFireServiceInterceptor.ordinal();
        // Created last, after the name, description and id are set. The field is static but not
        // final.
        XFireServiceInterceptorDefinition.interceptorHandler = new XFireInterceptorHandler();
    }
}
