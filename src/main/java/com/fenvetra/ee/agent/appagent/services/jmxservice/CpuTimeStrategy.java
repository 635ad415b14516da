/*
 * Single-method interface that receives paired uptime and CPU time readings.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Takes each reading of the process CPU time, with the JVM's uptime at the reading.
 */
interface CpuTimeStrategy {

    void record(long uptimeMillis, long cpuNanos);
}
