/*
 * Captures thread dumps from the platform ThreadMXBean and formats them as text. collectDump takes
 * every live thread with its locked monitors and synchronizers and wraps them in a timestamped
 * ThreadSnapshot for LogMonitor's recordSnapshot. The writeThreads override prints a block per
 * thread: a header with name, id, state and lock details, each stack frame followed by the
 * monitors locked at that depth, then the count and list of locked synchronizers. logPrefix and
 * strings are static label fragments set up once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogMonitor;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadSnapshot;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadDumpMonitor extends LogMonitor {

    private ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();;

    private static String logPrefix;

    private static final String[] strings = {
        /* 0 */ fromXorChars(toXorChars("")),
        /* 1 */ fromXorChars(toXorChars("")),
        /* 2 */ fromXorChars(toXorChars("")),
        /* 3 */ fromXorChars(toXorChars("")),
        /* 4 */ fromXorChars(toXorChars("")),
        /* 5 */ fromXorChars(toXorChars("")),
        /* 6 */ fromXorChars(toXorChars("")),
        /* 7 */ fromXorChars(toXorChars("")),
        /* 8 */ fromXorChars(toXorChars("")),
        /* 9 */ fromXorChars(toXorChars("")),
        /* 10 */ fromXorChars(toXorChars(""))
    };

    static {
        logPrefix = fromXorChars(toXorChars(""));
    }

    public ThreadDumpMonitor(AgentLogger logger, String containingPath, String filePrefix, String fileSuffix, String timeFormat, String contentsPrefix) {
        super(logger, containingPath, contentsPrefix, fileSuffix, timeFormat, filePrefix);
    }

    public ThreadDumpMonitor(AgentLogger logger, String containingPath, String filePrefix, String fileSuffix, String timeFormat, String contentsPrefix, boolean purge) {
        super(logger, containingPath, contentsPrefix, fileSuffix, timeFormat, filePrefix, purge);
    }


    @Override
    public void collectDump() {
        // Passing true twice requests locked monitors and synchronizers; a JVM that does not
        // support monitoring them throws UnsupportedOperationException here.
        ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(true, true);
        // The timestamp is taken after the dump completes.
        ThreadSnapshot snapshot = new ThreadSnapshot(System.currentTimeMillis(), threadInfos);
        recordSnapshot(snapshot);
    }



    @Override
    protected void writeThreads(ThreadInfo[] threads, PrintWriter writer) {
        boolean x = RuntimeFlags.flagLb;
        writer.println();
        writer.println(strings[10]);
        writer.println();

        for (ThreadInfo ti : threads) {
            // print thread information
            writeThread(ti, writer);

            // print information about locked synchronizers
            LockInfo[] locks = ti.getLockedSynchronizers();
            writeLockedSynchronizers(locks, writer);
            if (x) {
                RuntimeFlags.stateA = !RuntimeFlags.stateA;
                break;
            }
        }

        writer.println();
    }

    private void writeThread(ThreadInfo ti, PrintWriter out) {
        boolean x = RuntimeFlags.flagLb;
        final StringBuilder sb = new StringBuilder();
        // print thread information
        writeThreadHeader(ti, out);

        StackTraceElement [] stackTrace = ti.getStackTrace();
        // Monitors are matched to frames by their locked stack depth.
        MonitorInfo [] monitors = ti.getLockedMonitors();
        int index = 0;
        while (index < stackTrace.length) {
            // The builder is reset rather than reallocated for each output line.
            sb.setLength(0);
            StackTraceElement ste = stackTrace[index];
            sb.append(logPrefix)
              .append(strings[0]).append(ste.toString());
            out.println(sb.toString());
            for(MonitorInfo mi : monitors) {
                // Example: a monitor locked at depth 2 prints right after the third frame. A
                // monitor with a negative depth, meaning no frame information, never matches and
                // is not printed.
                if (mi.getLockedStackDepth() == index) {
                    sb.setLength(0);
                    sb.append(logPrefix)
                      .append(strings[1]).append(mi);
                    out.println(sb.toString());
                }
                if (x) {
                    break;
                }
            }
            index++;
            if (x) {
                break;
            }
        }
        out.println();
    }

    /**
     * Write the header of the thread
     */
    private void writeThreadHeader(ThreadInfo ti, PrintWriter out) {
        StringBuilder sb = new StringBuilder();
        // The header carries the name, id and state, followed by the lock name when the thread is
        // blocked or waiting, and markers for the suspended and in-native flags.
        sb.append("" + ti.getThreadName() + ""
                + strings[6] + ti.getThreadId()
                + strings[2] + ti.getThreadState());
        if (ti.getLockName() != null) {
            sb.append(strings[3] + ti.getLockName());
        }
        if (ti.isSuspended()) {
            sb.append(strings[5]);
        }
        if (ti.isInNative()) {
            sb.append(strings[4]);
        }

        out.println(sb.toString());
        // The owner line is printed only when some thread holds the lock this thread is waiting
        // for.
        if (ti.getLockOwnerName() != null) {
            out.println(logPrefix + strings[7] + ti.getLockOwnerName() + strings[6] + ti.getLockOwnerId());
        }
    }

    /**
     * Write information about locked synchronizers.
     */
    private void writeLockedSynchronizers(LockInfo[] locks, PrintWriter out) {
        boolean x = RuntimeFlags.flagLb;
        final StringBuilder sb = new StringBuilder();
        // The count is printed even when it is zero, so every thread block has a synchronizer
        // line.
        sb.append(logPrefix).append(strings[8]).append(locks.length);
        out.println(sb.toString());
        for (LockInfo li : locks) {
            sb.setLength(0);
            sb.append(logPrefix).append(strings[9]).append(li);
            out.println(sb.toString());
            if (x) {
                break;
            }
        }
        out.println();
    }

    private static char[] toXorChars(final String input) {
        char[] out = input.toCharArray();
        // Flips a one-character input with 2; longer inputs pass through unchanged.
        if (out.length == 1) out[0]^=2;
        return out;
    }

    private static String fromXorChars(final char[] input) {
        final int inputLength = input.length;
        char[] x = input;
        for (int i=0; i<inputLength; ++i) {
            // XORs each char in place with a repeating five-entry key; the result is interned.
            x[i]^=(char) (new int[]{0x12,0x1b,0x6a, 0x08,2})[i % 5];
        }
        return new String(input).intern();
    }
}
