/*
 * Records a loop in the execution path of the current transaction when an instrumented method
 * returns. Only the end hook does work: the begin hook keeps no state. A loop is recorded only
 * when the call had a receiver object, a transaction is current, and snapshots are enabled for
 * that transaction. The caller class and the called method name identify the loop to the
 * transaction's execution path recorder.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

public class LoopReportInterceptor extends AbstractInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.Id.LoopReportInterceptor.ordinal();
    private static final String interceptorName = decode("");
    private static final String interceptorDescription = decode("");

    public LoopReportInterceptor() {
    }

    public Object onMethodBeginTracked(Object that, String callerClass, String calledMethod, Object[] calledMethodArgs, int calledMethodArgsCount) {
        // Nothing to do here
        return null;
    }


    public void onMethodEndTracked(Object state, Object callingThis, String callerClass, String calledMethod, Object[] calledMethodArgs, Throwable thrown,
                                   Object iterator,
                                   int calledMethodArgCount) {

        // A call with no receiver object is ignored before any transaction lookup takes place.
        if (callingThis == null) {
            return;
        }

        // Get the current TX
        TransactionMonitor transactionMonitor = TransactionMonitorService4.getTransactionMonitor();
        TransactionContext2 txContext = transactionMonitor.getCurrentTransactionContext();
        if (txContext == null) {
            return;
        }

        // Outside snapshot collection the transaction keeps no execution path, so the loop is not
        // recorded.
        if (txContext.isSnapshotEnabled()) {
            txContext.getExecutionPathRecorder().recordLoop(callerClass, calledMethod);
        }
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    // XOR-decodes an encoded string constant
    private static String decode(String encoded) {
        // Uses the same period-five XOR scheme as the other interceptors, with its own set of
        // keys, and interns the result.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
