/*
 * Subclasses supply findDeadlockedThreads. configure schedules check every 60 seconds after a
 * first 60-second delay, and each run checks only while the channel is initialized and reporting.
 * check turns the ids into ThreadInfo entries, prints a lock report, logs it as a warning and
 * sends it as an agent event. stop cancels the scheduled task if configure has run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLockReport;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadDumpEntry;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Checks the JVM's threads for deadlocks once a minute while the agent reports to the controller, and reports each
 * check that finds deadlocked threads as an agent event, with a lock report of those threads.
 */
public abstract class TransactionMonitorBase implements TransactionMonitor3 {
    /**
     * Used both as the first delay and as the gap between runs, so the first check comes one
     * minute after configure.
     */
    private static final long CHECK_INTERVAL_SECONDS = 60L;

    protected final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    protected final IConfigurationChannel settings;
    private final CommonServices commonServices;
    private final Scheduler scheduler;
    private final AgentLogger logger;
    /**
     * Volatile because stop may run on a different thread than configure. It holds the task of the
     * latest configure call, which is the one stop cancels.
     */
    private volatile ScheduledTask task;

    protected TransactionMonitorBase(CommonServices commonServices, Scheduler scheduler,
                                     IConfigurationChannel settings, AgentLogger logger) {
        this.commonServices = commonServices;
        this.scheduler = scheduler;
        this.settings = settings;
        this.logger = logger;
    }

    /** The ids of the threads that are deadlocked now, or null when none are. */
    protected abstract long[] findDeadlockedThreads();

    /** Starts the checks, which run while the given channel reports to the controller. */
    protected void configure(final IConfigurationChannel channel) {
        task = scheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                // Tested on every run rather than once, so checks pause while the channel stops
                // reporting and resume without rescheduling.
                if (channel.isInitialized() && !channel.isStopReportingData()) {
                    check();
                }
            }
        }, CHECK_INTERVAL_SECONDS, CHECK_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
    }

    void check() {
        try {
            long[] ids = findDeadlockedThreads();
            // No deadlock, whether reported as null or as an empty array, means no report and no
            // event.
            if (ids == null || ids.length == 0) {
                return;
            }
            ThreadLockReport report = new ThreadLockReport();
            for (ThreadInfo info : threadMXBean.getThreadInfo(ids)) {
                // ThreadMXBean returns null for a thread that is no longer alive, so a thread that
                // ended after detection is left out of the report.
                if (info != null) {
                    report.addThread(new ThreadDumpEntry(info));
                }
            }
            StringWriter summary = new StringWriter();
            report.printLockReport(new PrintWriter(summary));
            logger.warn(summary.toString());
            commonServices.report(EventType.AGENT_EVENT, summary.toString());
        } catch (RuntimeException e) {
            logger.warn("Deadlock check failed", e);
        }
    }

    public void stop() {
        // Copied to a local so that the null check and the cancel act on the same task.
        ScheduledTask t = task;
        if (t != null) {
            t.cancel(false);
        }
    }
}
