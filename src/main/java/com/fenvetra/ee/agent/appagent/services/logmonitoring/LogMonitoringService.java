/*
 * A static entry point only. start builds the log finder, starts it with the service context, and
 * shares one lines processor between a run-limited check scheduler and a monitor service.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.util.spi.Scheduler;

/**
 * The agent's log monitoring: follows the agent's latest log file, and carries out the operations that set a logger's
 * level. Both read the lines the file gained on each of their runs: the check a limited number of times, the operations
 * every second. Without a log file to follow (the finder logs why) neither is scheduled.
 */
public final class LogMonitoringService {

    /**
     * The monitor service's period, which also serves as the delay before its first run.
     */
    private static final long OPERATION_PERIOD_SECONDS = 1L;

    private LogMonitoringService() {
    }

    public static void start(ServiceContext2 context, Scheduler scheduler, String logName) {
        LatestLogFinder logFinder = new LatestLogFinder(logName);
        logFinder.start(context);
        // When the finder could not start, start returns without error and no task is scheduled.
        if (logFinder.isStarted()) {
            LogLinesProcessor processor = new LogLinesProcessor(logFinder);
            new CheckScheduler(processor, LogConfig.DEFAULT_COUNT).start(scheduler, LogConfig.DEFAULT_INTERVAL);
            new MonitorService(processor).start(scheduler, OPERATION_PERIOD_SECONDS);
        }
    }
}
