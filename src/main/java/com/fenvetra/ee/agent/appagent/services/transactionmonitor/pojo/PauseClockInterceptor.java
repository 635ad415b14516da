/*
 * Pauses the current transaction's thread timer while an intercepted method runs. The begin hook
 * finds the active transaction context and its ThreadTimer, and returns whatever pause() returns
 * as the per-call state. The end hook, given a non-null state, finds the timer again and resumes
 * it with that state. When there is no active transaction or no timer, the state is null and the
 * end hook does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadTimer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

public class PauseClockInterceptor
    extends AbstractInterceptor
{
    private static final String name;
    private static final String description;
    private static final int interceptorId;
    
    @Override
    public Object onMethodBeginTracked(final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final int interceptorContextId) {
        final TransactionContext2 activeTxnContext = TransactionMonitorService.getTransactionMonitor().getCurrentTransactionContext();
        if (activeTxnContext != null) {
            final ThreadTimer threadTimer = TransactionMonitorService.getTransactionMonitor().getThreadTimer(activeTxnContext);
            if (threadTimer != null) {
                // The pause result is carried to the end hook, which unboxes it as a Long for
                // resume.
                return threadTimer.pause();
            }
        }
        return null;
    }
    
    @Override
    public void onMethodEndTracked(final Object state, final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Throwable throwable, final Object returnValue, final int interceptorContextId) {
        // A null state means nothing was paused at method begin, so there is nothing to resume.
        if (state == null) {
            return;
        }
        // The timer is looked up again rather than held. If the transaction context is gone by
        // method end, resume is skipped.
        final TransactionContext2 activeTxnContext = TransactionMonitorService.getTransactionMonitor().getCurrentTransactionContext();
        if (activeTxnContext != null) {
            final ThreadTimer threadTimer = TransactionMonitorService.getTransactionMonitor().getThreadTimer(activeTxnContext);
            if (threadTimer != null) {
                threadTimer.resume((Long)state);
            }
        }
    }
    
    @Override
    public int getInterceptorId() {
        return PauseClockInterceptor.interceptorId;
    }
    
    /**
     * Without the end hook a paused timer would never be resumed.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }
    
    @Override
    public String getName() {
        return PauseClockInterceptor.name;
    }
    
    @Override
    public String getDescription() {
        return PauseClockInterceptor.description;
    }
    
    static {
        name = xorDecode("".toCharArray());
        description = xorDecode("".toCharArray());
        // The id is this interceptor's position in the registry's Id enum.
        interceptorId = FastInterceptorClassRegistry.Id.PauseClockInterceptor.ordinal();
    }
    
    // Decodes a string constant with a repeating five-value XOR key.
    private static String xorDecode(final char[] input) {
        final char[] chars = input;
        for (int i = 0, length = chars.length; i < length; ++i) {
            final char[] array = chars;
            final int index = i;
            final char c = array[index];
            int key = 0;
            // Keys repeat every five characters; for index 6, 6 % 5 = 1 selects 94.
            switch (i % 5) {
                case 0: {
                    key = 50;
                    break;
                }
                case 1: {
                    key = 94;
                    break;
                }
                case 2: {
                    key = 93;
                    break;
                }
                case 3: {
                    key = 88;
                    break;
                }
                default: {
                    key = 44;
                    break;
                }
            }
            array[index] = (char)(c ^ key);
        }
        return new String(chars).intern();
    }
}
