package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Keeps the last CPU time reading only, for JVMs whose readings are not fit for a busy percentage.
 */
class BasicCpuTimeStrategy implements CpuTimeStrategy {

    private volatile long lastUptimeMillis;
    private volatile long lastCpuNanos;

    public void record(long uptimeMillis, long cpuNanos) {
        lastUptimeMillis = uptimeMillis;
        lastCpuNanos = cpuNanos;
    }

    long getLastCpuNanos() {
        return lastCpuNanos;
    }

    long getLastUptimeMillis() {
        return lastUptimeMillis;
    }
}
