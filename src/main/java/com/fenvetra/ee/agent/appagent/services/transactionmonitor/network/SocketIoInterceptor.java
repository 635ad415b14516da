/*
 * Times and counts socket I/O against the current TransactionContext. At begin, the context's read
 * or write depth counter is raised. The outermost call gets the current time as its state, and a
 * nested call gets the NESTED marker. At end, any non-null state lowers the counter again. Only a
 * Long state from a call that did not throw reports bytes and elapsed time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;

/**
 * Counts the bytes a socket read or write of the current transaction moves and the time it takes. A read or write
 * made inside another one (a stream method that calls its own overload) is counted once, by the outermost call.
 */
abstract class SocketIoInterceptor extends AbstractPojoEntryPoint {

    /** The state of a call made inside another read or write, which is not counted. */
    private static final Object NESTED = new Object();

    /**
     * Chooses the read counters and methods when true and the write ones when false, for both
     * begin and end.
     */
    private final boolean read;

    SocketIoInterceptor(boolean read) {
        this.read = read;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params,
                                       int interceptorId) {
        TransactionContext context = currentContext();
        if (context == null) {
            // With no transaction, the depth is not raised. The null state then makes end skip
            // lowering it, so the counters stay paired.
            return null;
        }
        int depth = read ? context.startOfSocketRead() : context.startOfSocketWrite();
        // For example, read(byte[]) calling read(byte[], int, int): the outer call sees depth 1
        // and gets a time, the inner sees depth 2 and gets NESTED. Both lower the depth, but only
        // the outer one records.
        return depth == 1 ? Long.valueOf(currentTime()) : NESTED;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int interceptorId) {
        TransactionContext context = currentContext();
        if (state == null || context == null) {
            return;
        }
        if (read) {
            context.endOfSocketRead();
        } else {
            context.endOfSocketWrite();
        }
        // A call that threw still lowers the depth but adds no bytes or time.
        if (state instanceof Long && thrown == null) {
            long timing = currentTime() - ((Long) state).longValue();
            // Negative counts clamp to 0. For example, -1 from a read at end of stream adds 0
            // bytes but still adds its time.
            long byteCount = Math.max(0L, getByteCount(params, returnValue));
            if (read) {
                context.socketBytesRead(byteCount, timing);
            } else {
                context.socketBytesWritten(byteCount, timing);
            }
        }
    }

    /** The bytes the call moved: by default the count the method returns. */
    long getByteCount(Object[] params, Object returnValue) {
        // A void or non-numeric return counts 0. Subclasses override this step to count from the
        // arguments instead.
        return returnValue instanceof Number ? ((Number) returnValue).longValue() : 0L;
    }

    private static TransactionContext currentContext() {
        Object context = AgentContext.getInstance().getCurrentTransaction();
        // Anything other than a TransactionContext, including null, is treated as no transaction.
        return context instanceof TransactionContext ? (TransactionContext) context : null;
    }
}
