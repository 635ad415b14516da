/*
 * Transaction interceptor for Struts action calls. When an intercepted call starts, it fills the
 * StrutsActionNameResolver held by the transaction context from the call's parameters and records
 * the request parameters that resolver found. attachEntryPoint then casts that same entry point
 * back to StrutsActionNameResolver and registers the action's class under the STRUTS_ACTION call
 * type. It registers either the display name or the caller's prefix. The name, description,
 * display prefix and logger name are constants decoded once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class StrutsActionInterceptor2 extends BaseTransactionInterceptor {
    /**
     * Ordinal of ActionInvocationInterceptor in the fast interceptor registry's Id enum.
     * getInterceptorId reports this value, so reordering that enum changes the id.
     */
    private static final int interceptorId;
    private static Logger log;
    private static final String NAME;
    private static final String DESCRIPTION;
    private static final String DISPLAY_PREFIX;

    static {
        DESCRIPTION = xorDecode(toXorChars(""));
        DISPLAY_PREFIX = xorDecode(toXorChars(""));
        NAME = xorDecode(toXorChars(""));
        interceptorId = FastInterceptorClassRegistry.Id.ActionInvocationInterceptor.ordinal();
        log = Logger.getLogger(xorDecode(toXorChars("")));
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.STRUTS_ACTION;
    }

    @Override
    protected TransactionContext3 createEntryPoint(TransactionContext context, Object contextObject, String uniqueId, String methodSignature, Object[] targetParams, int threadId) {
        boolean unsat = AgentFlags.stateSf;
        // Expects targetParams to hold at least two entries. Index 0 supplies the action's class
        // and must be non-null; index 1 is the action object, which may be null.
        Class actionTargetClass = targetParams[0].getClass();
        Object actionTarget = targetParams[1];
        // The resolver comes from the transaction context rather than being created here, so each
        // call overwrites its state. resolveWithLoader returns that same object, and it becomes
        // the entry point.
        StrutsActionNameResolver callInfo = ((StrutsActionNameResolver) context.findContext(StrutsActionNameResolver.class)).resolveWithLoader(actionTargetClass, actionTarget, contextObject);
        // Records whatever map resolveWithLoader left. That is the resolver's default empty map
        // when the loader lookup failed or is disabled.
        TransactionMonitorService4.getInstance().recordParameters(callInfo.getParameterMap());
        if (unsat) {
            AgentFlags.stateA = !AgentFlags.stateA;
        }
        return callInfo;
    }

    @Override
    protected void attachEntryPoint(TransactionContext context, String entryPointPrefix, TransactionContext3 entryPoint) {
        boolean unsat = AgentFlags.stateSf;
        StrutsActionNameResolver support = (StrutsActionNameResolver)entryPoint;
        // A resolved display name is registered with DISPLAY_PREFIX in front of it. Without one,
        // the caller's entryPointPrefix names the class instead.
        if (support.getDisplayName() != null) {
            TransactionMonitorService4.getInstance().getCallRegistry().register(support.getTargetClassName(), CallType.STRUTS_ACTION, DISPLAY_PREFIX + support.getDisplayName());
            if (unsat) {
                TransactionMonitorService4.getInstance().getCallRegistry().register(support.getTargetClassName(), CallType.STRUTS_ACTION, entryPointPrefix);
            }
        } else {
            TransactionMonitorService4.getInstance().getCallRegistry().register(support.getTargetClassName(), CallType.STRUTS_ACTION, entryPointPrefix);
        }
        if (AgentFlags.stateA) {
            AgentFlags.stateSf = !unsat;
        }
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    // first step of the string constant decoding
    private static char[] toXorChars(String encoded) {
        // Only a one-char array is changed here. Any longer array reaches xorDecode unchanged.
        char[] data = encoded.toCharArray();
        if (data.length == 1) {
            final int n = 0;
            data[n] ^= '\u0011';
        }
        return data;
    }

    // XORs each char with a five-char repeating key
    private static String xorDecode(char[] data) {
        int len;
        for (int i = 0, length = len = data.length; i < len; ++i, len = length) {
            final char[] array = data;
            final int n = i;
            final char c = array[n];
            final int n2 = i % 5;
            final char c2;
            switch (n2) {
                case 0: {
                    c2 = 'u';
                    break;
                }
                case 1: {
                    c2 = '\u001a';
                    break;
                }
                case 2: {
                    c2 = 'o';
                    break;
                }
                case 3: {
                    c2 = 'J';
                    break;
                }
                default: {
                    c2 = '\u0011';
                    break;
                }
            }
            array[n] = (char)(c ^ c2);
        }
        // The result is interned, so each decoded constant shares one String instance with any
        // equal interned string.
        return new String(data).intern();
    }
}
