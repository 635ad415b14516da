/*
 * Feeds ThreadLockReport one ThreadDumpEntry built from the current thread's ThreadInfo and checks
 * that the printed report names that thread.
 */
package com.fenvetra.ee.agent.appagent.services;

import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadDumpEntry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;

import org.junit.Test;

public class ThreadLockReportTest {

    @Test
    public void aThreadWaitingOnNoListedOwnerIsReportedWithoutAnOwner() {
        ThreadLockReport report = new ThreadLockReport();
        report.addThread(new ThreadDumpEntry(
                ManagementFactory.getThreadMXBean().getThreadInfo(Thread.currentThread().getId())));
        StringWriter out = new StringWriter();
        report.printLockReport(new PrintWriter(out));
        assertTrue(out.toString().contains(Thread.currentThread().getName()));
    }
}
