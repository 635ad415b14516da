/*
 * Intercepts calls that make outgoing HTTP exits and marks their execution as asynchronous. It
 * builds the exit-call info through HttpExitInfoHelper and, on entry, records the exit under the
 * name resolved for the current transaction. When RuntimeFlags.flowToggle is set, each reportEntry
 * also raises RuntimeFlags.exitFlowCounter by one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * This interceptor is used to instrument ribbon methods used in exit calls.
 */
public class RibbonHttpInterceptor extends AbstractHttpInterceptor {
    private static final Logger logger = Logger.getLogger(decode(toChars("")));

    private static final String name = decode(toChars(""));
    private static final String description = decode(toChars(""));
    private static final int interceptorId = FastInterceptorClassRegistry.Id.RibbonHttpExitInterceptor.ordinal();


    /**
     * One namer per interceptor instance; reportEntry uses it to turn the transaction context into
     * the name passed to recordExit.
     */
    private final ExitCallNaming exitCallNamer = new ExitCallNaming();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    protected boolean isAsync() {
        // This instruments things to be marked as an async execution.
        return true;
    }

    @Override
    protected ExitCallInfo2 createExitInfo(Object invokedObject, String className, String methodName, Object[] params) {
        // Building the exit info is left entirely to the helper, with this class's logger passed
        // in for its messages.
        return HttpExitInfoHelper.createExitCall(logger, invokedObject, params);
    }

    @Override
    protected void reportEntry(Object invokedObject, String className, String methodName, Object[] params, Throwable exitInfo, Object result, TransactionContext tx, int entrySequenceId) {
        // The counter is read before the name is resolved and the exit is recorded; it is written
        // back, one higher, only when flowToggle is set, so 3 becomes 4.
        int flowCounter = RuntimeFlags.exitFlowCounter;
        String transactionName = exitCallNamer.resolveName(tx);

        // The exit is recorded on every entry, whether or not the counter below changes.
        HttpExitInfoHelper.recordExit(logger, invokedObject, transactionName);
        if (RuntimeFlags.flowToggle) {
            flowCounter++;
            RuntimeFlags.exitFlowCounter = flowCounter;
        }
    }
    /**
     * Copies the literal into a new array; a one-character array is XORed with a fixed value
     * before decode runs.
     */
    private static char[] toChars(String s) {
        char ac[] = s.toCharArray();
        if (ac.length == 1) {
            ac[0] ^= 0x56;
        }
        return ac;
    }    private static String decode(char ac[]) {
        // Each character is XORed in place with one of five fixed characters chosen by its index
        // modulo 5, and the result is interned so equal strings share one instance.
        for (int i1 = 0; i1 < ac.length;) {
            int j1 = i1;
            char c1 = ac[j1];
            switch (i1 % 5) {
                default:
                    c1 = (char) ((char) c1 ^ 'V');
                    break;
                case 0:
                    c1 = (char) ((char) c1 ^ 'h');
                    break;
                case 1:
                    c1 = (char) ((char) c1 ^ 'q');
                    break;
                case 2:
                    c1 = (char) ((char) c1 ^ ':');
                    break;
                case 3:
                    c1 = (char) ((char) c1 ^ '^');
                    break;
            }
            ac[j1] = c1;
            i1++;
        }
        return (new String(ac)).intern();
    }
}
