/*
 * Immutable wrapper; the ThreadInfo given at construction is returned as is.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.lang.management.ThreadInfo;

/**
 * One thread of a thread dump.
 */
public class ThreadDumpEntry {

    private final ThreadInfo threadInfo;

    public ThreadDumpEntry(ThreadInfo threadInfo) {
        this.threadInfo = threadInfo;
    }

    public ThreadInfo getThreadInfo() {
        return threadInfo;
    }
}
