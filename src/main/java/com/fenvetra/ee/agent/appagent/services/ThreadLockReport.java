/*
 * Collects thread dump entries keyed by thread id, in insertion order, and prints a lock report.
 * For each thread the report shows its name, the lock it waits on if any, and the name of the lock
 * owner when that owner is also collected. addThread and clear change the map; printLockReport
 * only reads it. The labels come from a table built at class load.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadDumpEntry;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

public class ThreadLockReport {
    private Map<Long, ThreadDumpEntry> threadsById;
    private static final String[] strings;

    public ThreadLockReport() {
        this.threadsById = new LinkedHashMap<Long, ThreadDumpEntry>();
    }

    public void addThread(ThreadDumpEntry threadDumpEntry) {
        // A second entry with the same thread id replaces the first but keeps the first one's
        // position in the LinkedHashMap order.
        this.threadsById.put(Long.valueOf(threadDumpEntry.getThreadInfo().getThreadId()), threadDumpEntry);
    }

    public void clear() {
        this.threadsById.clear();
    }

    /**
     * strings[1] and strings[4] open the report. Each thread then gets a line with its name and
     * strings[2], followed by the waited-on lock after strings[3] and the owner's name after
     * strings[0].
     */
    public void printLockReport(PrintWriter printWriter) {
        boolean flag = AgentFlags.lockReportFlag;
        printWriter.println();
        printWriter.println(strings[1]);
        printWriter.print(strings[4]);
        for (Map.Entry<Long, ThreadDumpEntry> entry : this.threadsById.entrySet()) {
            ThreadDumpEntry threadDumpEntry = entry.getValue();
            printWriter.println();
            printWriter.append("").append(threadDumpEntry.getThreadInfo().getThreadName()).append(strings[2]);
            printWriter.println();
            String prefix = strings[0];
            if (threadDumpEntry.getThreadInfo().getLockInfo() != null) {
                printWriter.print(strings[3] + threadDumpEntry.getThreadInfo().getLockInfo());
            }
            // The owner id is autoboxed for the lookup. An owner that is not in the map gives
            // null, and the owner part is left out.
            ThreadDumpEntry lockOwner = this.threadsById.get(threadDumpEntry.getThreadInfo().getLockOwnerId());
            if (lockOwner != null) {
                printWriter.print(prefix + " " + lockOwner.getThreadInfo().getThreadName());
            }
            // If AgentFlags.lockReportFlag was true when the method started, only the first thread
            // is printed.
            if (!flag) continue;
            break;
        }
        printWriter.println();
        printWriter.println();
        // When AgentFlags.toggle is set, the flag is inverted, which changes how many threads the
        // next call prints.
        if (AgentFlags.toggle) {
            AgentFlags.lockReportFlag = !flag;
        }
    }

    // XOR-decodes the obfuscated string table
    static {
        String[] sources = {"", "", "", "", ""};
        String[] decoded = new String[5];
        for (int index = 0; index < sources.length; index++) {
            char[] chars = sources[index].toCharArray();
            // Each of the five labels is XORed by position with a key chosen by i % 5 and interned
            // once at class load.
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                int key;
                switch (i % 5) {
                    case 0: {
                        key = 106;
                        break;
                    }
                    case 1: {
                        key = 125;
                        break;
                    }
                    case 2: {
                        key = 5;
                        break;
                    }
                    case 3: {
                        key = 30;
                        break;
                    }
                    default: {
                        key = 21;
                    }
                }
                chars[i] = (char)(c ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
