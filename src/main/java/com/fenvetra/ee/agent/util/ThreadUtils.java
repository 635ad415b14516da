/*
 * Wraps Thread and the thread MXBean to describe a thread, read its CPU time, and capture, cut and
 * format stack traces. getStackDump joins describe and formatStackTrace into one block of text.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.StackTraceCapture;

import java.util.Arrays;

/** Thread descriptions and stack traces for the agent's logs and snapshots. */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static Thread currentThread() {
        return Thread.currentThread();
    }

    public static long getThreadId(Thread t) {
        return t.getId();
    }

    /** The thread's CPU time in nanoseconds, or -1 where the JVM does not measure it. */
    public static long getCpuTime(Thread t) {
        java.lang.management.ThreadMXBean mx = java.lang.management.ManagementFactory.getThreadMXBean();
        // Support is checked first because isThreadCpuTimeEnabled throws
        // UnsupportedOperationException where per-thread CPU time is unsupported; getThreadCpuTime
        // also returns -1 for a thread that is no longer alive.
        return mx.isThreadCpuTimeSupported() && mx.isThreadCpuTimeEnabled() ? mx.getThreadCpuTime(t.getId()) : -1L;
    }

    public static String getThreadName(Thread t) {
        return t.getName();
    }

    /** Name, id and state, e.g. {@code "main" id=1 RUNNABLE}. */
    public static String describe(Thread t) {
        // The leading char is joined to the String name by concatenation, not by numeric addition,
        // because one operand is a String.
        return '"' + t.getName() + "\" id=" + t.getId() + ' ' + t.getState();
    }

    public static String describeThread(Thread t) {
        return describe(t);
    }

    public static String threadInfo(Thread t) {
        return describe(t);
    }

    public static StackTraceElement[] getStackTrace(Thread t) {
        // For another thread this asks the JVM for a snapshot, which may be empty; for the calling
        // thread, the top frame is Thread.getStackTrace itself.
        return t.getStackTrace();
    }

    public static StackTraceElement[] captureStackTrace(Thread t) {
        return t.getStackTrace();
    }

    /** The stack of the thread that made the capture, without this method's own frame. */
    public static StackTraceElement[] getStackTrace(StackTraceCapture capture) {
        return capture.getStackTrace();
    }

    /** The first {@code maxDepth} frames of the throwable's stack (all of them for a negative depth). */
    public static StackTraceElement[] getStackTrace(Throwable t, int maxDepth, LoggerAdapter logger) {
        StackTraceElement[] frames = t.getStackTrace();
        // For example, 40 frames with maxDepth 10 give the first 10 frames and a debug line; a
        // negative depth or a short stack returns the throwable's own array.
        if (maxDepth < 0 || frames.length <= maxDepth) {
            return frames;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("stack of " + t + " cut from " + frames.length + " to " + maxDepth + " frames");
        }
        // Keeps the top frames, the ones nearest the throw.
        return Arrays.copyOf(frames, maxDepth);
    }

    /** One frame a line, each indented by a tab. */
    public static String formatStackTrace(StackTraceElement[] frames) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement frame : frames) {
            // Each frame's toString, after a tab and "at ", gives lines like those of a printed
            // stack trace.
            sb.append("\tat ").append(frame).append('\n');
        }
        return sb.toString();
    }

    /** The thread's description followed by its stack. */
    public static String getStackDump(Thread t) {
        return describe(t) + '\n' + formatStackTrace(t.getStackTrace());
    }

    public static String getThreadDump(Thread t) {
        return getStackDump(t);
    }
}
