/*
 * A CpuTimeStrategy whose record method discards both readings.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Takes the CPU time readings of JVMs whose readings are not fit for a busy percentage, and keeps none.
 */
class BasicCpuTimeStrategy implements CpuTimeStrategy {

    public void record(long uptimeMillis, long cpuNanos) {
    }
}
