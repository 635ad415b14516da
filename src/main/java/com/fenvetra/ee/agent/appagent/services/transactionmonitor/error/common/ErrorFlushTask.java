/*
 * Re-arms the collector's once-per-interval log messages for queue overflow and ignored errors by
 * setting both pending flags.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

/**
 * Run on the collector's flush interval: lets the collector log once more that errors overflowed its queue or were
 * ignored, so that each is logged at most once an interval.
 */
class ErrorFlushTask implements Runnable
{
    private final ErrorCollector collector;

    ErrorFlushTask(ErrorCollector collector, ErrorEventProcessor dispatcher)
    {
        this.collector = collector;
    }

    public void run()
    {
        // Both flags are set on each run, so each message may be logged again in the coming
        // interval.
        this.collector.overflowLogPending = true;
        this.collector.ignoredLogPending = true;
    }
}
