/*
 * Sets a per-thread flag when an intercepted method is entered with a marker argument that matches
 * MarkerConstants.markerId, and clears it when that method ends, so isTracking can report whether
 * such a call is underway on the current thread. The begin hook reads the first parameter, which
 * is why parameters must be passed to it, and the end hook resets the flag whatever the argument
 * was.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor that tracks, per thread, whether a marked Akka call is in progress.
 */
public class AkkaMarkerInterceptor extends AbstractInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.Id.AkkaMarkerInterceptor.ordinal();
    private static final String name = xorToString(xorChars(""));
    private static final String description = xorToString(xorChars(""));

    private static final String[] strings = {
            xorToString(xorChars("")),
            xorToString(xorChars(""))
    };

    private static Logger log =
            Logger.getLogger(xorToString(xorChars("")));

    private static final ThreadLocal<Boolean> trackingFlag = new TrackingFlagHolder();

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] params, int interceptorId) {

        // The first argument must be a non-null Integer, or the cast or the unboxing that follows
        // throws; no begin state is kept, so null is returned.
        Integer rawMarker = (Integer)params[0];
        updateTrackingState(rawMarker);

        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable throwable, Object returnValue, int interceptorId) {

        clearTrackingState();
    }

    private void updateTrackingState(Object rawMarker) {
        // The unsigned shift drops the low three bits before the comparison, e.g. 43 (binary
        // 101011) >>> 3 gives 5; a negative argument becomes a large positive value.
        int marker = ((Integer)rawMarker).intValue() >>> 3;
        boolean isTraceEnabled = log.isTraceEnabled();

        if (marker == MarkerConstants.markerId.intValue()) {
            if (isTraceEnabled) {
                log.trace(strings[0] + marker);
            }
            trackingFlag.set(Boolean.TRUE);
            // With flowFlag off, a match returns here and skips the second trace line; otherwise
            // both trace lines are written.
            if (!AgentFlags.flowFlag) {
                return;
            }
        }

        if (isTraceEnabled) {
            log.trace(strings[1] + marker);
        }
    }

    private void clearTrackingState() {
        // Runs on every method end, even when begin did not set the flag, so the end of any
        // intercepted call leaves the thread not tracking.
        trackingFlag.set(Boolean.FALSE);
    }

    /**
     * Indicates if we are currently "in" an instrumented set of calls.
     * @return true if tracking is enabled
     */
    static boolean isTracking() {
        return trackingFlag.get().booleanValue();
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Must stay true, because onMethodBeginTracked reads params[0].
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    private static char[] xorChars(String s) {
        final char[] chars = s.toCharArray();
        // Only a one-character input gets this extra XOR with 2, on top of the cycle applied in
        // xorToString.
        if (chars.length == 1) {
            chars[0] ^= 2;
        }
        return chars;
    }
    private static String xorToString(final char[] chars) {
        final int len = chars.length;
        for (int i = 0; i < len; i++) {
            // Each character is XORed with a key chosen by its index modulo 5, cycling through 48,
            // 105, 37, 50 and 2, and the result is interned.
            chars[i] ^= (i % 5 == 0) ? 48 : ((i % 5 == 1) ? 105 : (i % 5 == 2) ? 37 : (i % 5 == 3) ? 50 : 2);
        }
        return new String(chars).intern();
    }
}
