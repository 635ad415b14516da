package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** The thread measurements of a transaction or of a part of it: stalls, waits and runs, by count and time. */
public interface TransactionMetricsSource {

    boolean hasThreadMetrics();

    long getStallCount();

    long getStallTime();

    long getWaitCount();

    long getWaitTime();

    long getRunCount();

    long getRunTime();
}
