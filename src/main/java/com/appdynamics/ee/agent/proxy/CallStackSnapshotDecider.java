/*
 * Decides whether a detailed call-stack snapshot may be captured, using the snapshot service's
 * readiness and counters inherited from DetailedCallStackTracker. Delayed requests are compared
 * only with maxSnapshots. Counted requests are first checked against the call-stack buffer
 * capacity, and when AgentFlags.flowMode is nonzero they fall through to the span limits. A
 * refusal on the non-delayed path sets captureLimitHit. The static block fills six log message
 * parts and the logger name at class load through toXorBuffer and decodeXor.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.DetailedCallStackTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

public final class CallStackSnapshotDecider extends DetailedCallStackTracker {
    private static final Logger LOG;
    /**
     * Holds the parts of the debug message in shouldCapture, filled by index in the order 0 to 5.
     */
    private static final String[] decodedStrings;

    // Decodes the obfuscated log message parts one by one.
    static {
        // Runs six passes. Starting at state -1, the default branch fills index 0 and moves to
        // state 0. Each later state fills the next index and advances, until state 4 fills index 5
        // and sets done.
        String[] strings = new String[6];
        int targetIndex = 0;
        String src = "";
        int state = -1;
        boolean done = false;
        do {
            String decoded = decodeXor(toXorBuffer(src));
            switch (state) {
                case 0:
                    strings[targetIndex] = decoded;
                    targetIndex = 2;
                    src = "";
                    state = 1;
                    break;
                case 1:
                    strings[targetIndex] = decoded;
                    targetIndex = 3;
                    src = "";
                    state = 2;
                    break;
                case 2:
                    strings[targetIndex] = decoded;
                    targetIndex = 4;
                    src = "";
                    state = 3;
                    break;
                case 3:
                    strings[targetIndex] = decoded;
                    targetIndex = 5;
                    src = "";
                    state = 4;
                    break;
                case 4:
                    strings[targetIndex] = decoded;
                    done = true;
                    break;
                default:
                    strings[targetIndex] = decoded;
                    targetIndex = 1;
                    src = "";
                    state = 0;
                    break;
            }
        } while (!done);

        decodedStrings = strings;
        LOG = Logger.getLogger(decodeXor(toXorBuffer("")));
    }

    public CallStackSnapshotDecider(Scheduler scheduler, SnapshotService3 snapshotService, CommonServices commonServices) {
        super(scheduler, snapshotService, commonServices);
    }

    /**
     * Check if the capture is warranted.
     */
    @Override
    public boolean shouldCapture(final boolean count, final boolean delayed, final TransactionContext2 txContext) {
        final int flowMode = AgentFlags.flowMode;
        if (delayed) {
            // Delayed captures ignore readiness and buffer limits, since only skippedCount is
            // compared with maxSnapshots. A refusal here returns at once without setting
            // captureLimitHit.
            return skippedCount.get() < SnapshotService4.maxSnapshots;
        }
        boolean valid;
        check:
        {
            // When counting with flowMode 0, the buffer check alone decides and the labelled break
            // skips the span checks. Otherwise this result is overwritten by the span check below.
            if (count) {
                valid = !snapshotService.isReady() && bufferedCount.get() < SnapshotService4.callStackBuffer.getCapacity();
                if (flowMode == 0) {
                    break check;
                }
                // Each counted call under a nonzero flowMode flips this shared flag before the
                // span checks run.
                AgentFlags.flowToggle = !AgentFlags.flowToggle;
            }
            int spanMax = SnapshotService4.spanMax;
            // Example: with spanMax 20, a totalCount of 20 makes valid false even if the service
            // is not ready and innerCount is under spanLimit.
            valid = !snapshotService.isReady() && totalCount.get() < spanMax && innerCount.get() < SnapshotService4.spanLimit;
            if (!valid && LOG.isDebugEnabled()) {
                // Interleaves readiness, totalCount, spanMax and the transaction name and id with
                // the fixed parts in index order 0, 4, 2, 3, 5, 1.
                LOG.debug(decodedStrings[0] + snapshotService.isReady() + decodedStrings[4] + totalCount.get() + decodedStrings[2] + spanMax +
                        decodedStrings[3] + decodedStrings[5] + txContext.getTransactionName() + decodedStrings[1] + txContext.getTransactionId());
            }
        }

        // Every refusal that reaches this point, from either the buffer check or the span check,
        // records that a limit was hit.
        if (!valid) {
            captureLimitHit.set(true);
        }

        return valid;
    }

    @Override
    public boolean isPaused() {
        // Always reports not paused, whatever the superclass tracks.
        return false;
    }

    /**
     * Only a one-character input gets an extra XOR with 0x11 before decodeXor. Longer inputs pass
     * through unchanged. toCharArray returns a new array, so the source string is not modified.
     */
    private static char[] toXorBuffer(String src) {
        final char[] dst = src.toCharArray();
        if (dst.length == 1) {
            dst[0] ^= 0x11;
        }
        return dst;
    }

    /**
     * XORs each character in place with a mask chosen by index modulo 5, so the masks repeat every
     * five characters. The result is interned.
     */
    private static String decodeXor(final char[] data) {
        char[] buf = data;
        int end = buf.length;
        for (int idx = 0; idx < (end = end); ++idx) {
            int mask = 0;
            switch (idx % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 92;
                    break;
                case 2:
                    mask = 27;
                    break;
                case 3:
                    mask = 109;
                    break;
                default:
                    mask = 17;
                    break;
            }

            buf[idx] = (char) (buf[idx] ^ mask);
        }

        return new String(buf).intern();
    }
}
