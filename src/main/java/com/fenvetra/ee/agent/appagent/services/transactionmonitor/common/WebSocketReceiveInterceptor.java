/*
 * Passes intercepted method entries to the shared BaseInterceptor handling, gated by a global
 * switch. It reports a fixed registry id, name and description, and supplies a
 * PojoEntryPointDetector as the transaction discovery strategy the base class uses. When
 * SwitchConfigListener reports the switch off, method entry returns null without reaching the base
 * class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PojoEntryPointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;

public class WebSocketReceiveInterceptor extends BaseInterceptor {
    /**
     * The id is the ordinal of this interceptor's constant in the registry's Id enum, so
     * reordering that enum changes the value.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.WebSocketReceiveInterceptor.ordinal();
    private static final String name = decodeString("".toCharArray());
    private static final String description = decodeString("".toCharArray());

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Created once per interceptor instance and bound to the service singleton at construction
     * time.
     */
    private final TransactionDiscovery tracker = new PojoEntryPointDetector(TransactionMonitorService4.getInstance());

    @Override
    public Object onMethodBeginTracked(Object invokedTarget, String className, String methodName, Object[] paramValues, int matchedMethodConfig) {

        // The switch is checked on every call, so turning it off affects the next intercepted
        // method without any re-registration.
        if (!SwitchConfigListener.isEnabled())
            return null;

        return super.onMethodBeginTracked(invokedTarget, className, methodName, paramValues, matchedMethodConfig);

    }

    @Override
    protected TransactionDiscovery getTransactionDiscovery() {
        return tracker;
    }

    /**
     * XORs each char in place with a key chosen by index mod 5 and returns the interned string.
     */
    private static String decodeString(char[] cipher) {
        for (int i = 0, len = cipher.length; i < len; i++) {
            final char key;
            switch (i % 5) {
                case 0:
                    key = '~';
                    break;
                case 1:
                    key = '"';
                    break;
                case 2:
                    key = '\'';
                    break;
                case 3:
                    key = '$';
                    break;
                default:
                    key = 'W';
                    break;
            }
            cipher[i] ^= key;
        }
        return new String(cipher).intern();
    }

}
