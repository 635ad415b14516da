/*
 * Marks the current transaction context as being inside an initial context for the duration of an
 * intercepted call. onMethodBeginTracked fetches the current TransactionContext2 from
 * TransactionMonitorService4, sets the flag on it and returns it as the invocation state.
 * onMethodEndTracked receives that same object back and clears the flag. The interceptor asks for
 * the end callback but not for parameters or the return value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InitialContextInterceptor extends AbstractInterceptor {

    static final Logger log = Logger.getLogger(InitialContextInterceptor.decodeString(InitialContextInterceptor.stringToChars("")));

    private static final String[] strings = new String[]{InitialContextInterceptor.decodeString(InitialContextInterceptor.stringToChars("")),
            InitialContextInterceptor.decodeString(InitialContextInterceptor.stringToChars(""))};


    public InitialContextInterceptor() {
    }

    private static final String description = InitialContextInterceptor.decodeString(InitialContextInterceptor.stringToChars(""));

    private static final String name = InitialContextInterceptor.decodeString(InitialContextInterceptor.stringToChars(""));

    /**
     * The id is the constant's position in the FastInterceptorClassRegistry.Id enum, so reordering
     * that enum changes the value returned here.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.InitialContextInterceptor.ordinal();

    public int getInterceptorId() {
        return interceptorId;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int invocationId) {
        boolean stateA_se = AgentFlags.stateSe;
        TransactionContext2 bci = TransactionMonitorService4.getInstance().getCurrentContext();
        // With no active transaction nothing is marked and null is returned, which turns
        // onMethodEndTracked into a no-op for this invocation.
        if (bci != null) {
            if (log.isDebugEnabled()) {
                log.debug(strings[1]
                        + MethodExecutionEnvironment
                        .toString(invokedObject, className, methodName, params));
            }
            bci.setInInitialContext(true);
        }

        if(AgentFlags.stateA) {
            AgentFlags.stateSe = !stateA_se;
        }

        // The returned context comes back as the bci argument of onMethodEndTracked, which is how
        // the end callback finds the context to clear.
        return (bci);
    }


    public void onMethodEndTracked(Object bci, Object invokedObject, String className, String methodName, Object[] params, Throwable throwable, Object returnVal, int invocationId) {
        if (bci == null) {
            return;
        }
        // The cast holds because onMethodBeginTracked returns either null, handled above, or a
        // TransactionContext2.
        TransactionContext2 trackerData = (TransactionContext2) bci;
        if (log.isDebugEnabled()) {
            log.debug(strings[0]
                    + MethodExecutionEnvironment
                    .toString(invokedObject, className, methodName, params, throwable, returnVal));
        }
        trackerData.setInInitialContext(false);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    private static char[] stringToChars(String name) {
        char[] nameChars = name.toCharArray();
        if (nameChars.length == 1) {
            // The extra XOR is applied only to single-character input before decodeString runs.
            nameChars[0] = (char) (nameChars[0] ^ 0x68);
        }
        return nameChars;
    }

    // XOR-decodes an obfuscated string with a five-key cycle
    private static String decodeString(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ ((i % 5 != 0) ? (i % 5 != 1) ? (i % 5 != 2) ? (i % 5 != 3) ? 104 : 4 : 39 : 83 : 43));
        }
        String str = new String(chars);
        return str.intern();
    }
}
