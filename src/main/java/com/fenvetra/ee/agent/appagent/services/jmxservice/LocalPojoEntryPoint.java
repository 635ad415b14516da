package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;

/**
 * Works out, from two CPU time readings, the share of the processors' time the process was busy in between.
 */
class LocalPojoEntryPoint implements CpuTimeStrategy {

    private final int processorCount;
    private long lastUptimeMillis = -1;
    private long lastCpuNanos;
    private volatile int busyPercent;

    LocalPojoEntryPoint(AgentContext agentContext, MetricFactory metricFactory, int processorCount) {
        this.processorCount = Math.max(1, processorCount);
    }

    public synchronized void record(long uptimeMillis, long cpuNanos) {
        long elapsedMillis = uptimeMillis - lastUptimeMillis;
        if (lastUptimeMillis >= 0 && elapsedMillis > 0) {
            long busyMillis = (cpuNanos - lastCpuNanos) / 1000000L;
            busyPercent = (int) Math.min(100L, busyMillis * 100L / (elapsedMillis * processorCount));
        }
        lastUptimeMillis = uptimeMillis;
        lastCpuNanos = cpuNanos;
    }

    int getBusyPercent() {
        return busyPercent;
    }
}
