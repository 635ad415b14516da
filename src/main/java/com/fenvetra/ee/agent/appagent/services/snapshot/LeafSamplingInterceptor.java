/*
 * Times each intercepted call and, when the call lasts at least ten milliseconds, reports it as a
 * leaf sample of the current transaction. onMethodBeginTracked records a start time, and
 * onMethodEndTracked reads that time back from its state argument to work out the duration. The
 * current transaction comes from the TransactionMonitor singleton, and the TransactionMonitor's
 * leaf sample handler stores the sample. The begin hook needs no call arguments and the end hook
 * needs no return value, so the overrides at the bottom turn those off.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.util.org.apache.log4j.Logger;

public class LeafSamplingInterceptor extends AbstractInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.Id.LeafSamplingInterceptor.ordinal();
    private static final String interceptorName = decode("");
    private static final String interceptorDescription = decode("");
    private static final Logger logger = Logger.getLogger(interceptorName);
    /**
     * The threshold is inclusive. With a start of 1000, an end of 1012 gives a duration of 12 and
     * is sampled, while an end of 1009 gives 9 and is skipped.
     */
    private static final int minDurationMillis = 10;

    public LeafSamplingInterceptor() {
    }

    public Object onMethodBeginTracked(Object that, String callerClass, String calledMethod, Object[] calledMethodArgs, int calledMethodArgsCount) {
        // The start time is returned as the per-call state object, and onMethodEndTracked casts it
        // back to Long.
        return AgentIdentity.currentTimeMillis();
    }


    public void onMethodEndTracked(Object state, Object callingThis, String callerClass, String calledMethod, Object[] calledMethodArgs, Throwable thrown,
                                   Object returnValue,
                                   int calledMethodArgCount) {
        Long startTime = (Long)state;
        // A missing state means no start time was captured, so no duration can be computed and
        // nothing is recorded.
        if (null == startTime) {
            return;
        }
        long lstartTime = startTime.longValue();

        long endTime = AgentIdentity.currentTimeMillis();
        if (endTime - lstartTime >= minDurationMillis) {
            // We met criteria to be a leaf sample

            // Get the current TX
            TransactionMonitor transactionMonitor = TransactionMonitorService4.getTransactionMonitor();
            TransactionContext2 txContext = transactionMonitor.getCurrentTransactionContext();
            // A slow call made outside any transaction has nowhere to be attached, so it is
            // dropped.
            if (txContext == null) {
                return;
            }

            // record the leaf sample with its start time
            transactionMonitor.getLeafSampleHandler().recordLeafSample(txContext, lstartTime);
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
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Returns true so the end hook runs, because the duration check and the recording both
        // happen there.
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    // XOR-decodes an encoded string constant
    private static String decode(String encoded) {
        // The key cycles with a period of five over the character index. XOR is its own inverse,
        // so applying the same keys restores each character, and the result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
