/*
 * Keeps a per-thread nesting counter; tracing counts as active while the counter is above zero.
 */
package com.fenvetra.ee.agent.util;

/** Whether the current thread runs a transaction being traced for debugging; starts and stops may nest. */
public final class RuntimeTracing {

    private static final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            // A one-slot array lets start and stop change the count in place without calling set.
            return new int[1];
        }
    };

    private RuntimeTracing() {
    }

    public static void start() {
        depth.get()[0]++;
    }

    public static void stop() {
        int[] current = depth.get();
        // Guards against unmatched stops: start, stop, stop leaves 0, not -1.
        if (current[0] > 0) {
            current[0]--;
        }
    }

    public static boolean isActive() {
        return depth.get()[0] > 0;
    }
}
