/*
 * The constructor and record both ignore their arguments and keep no state, so readings passed to
 * record have no effect and calls may come in any order.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;

/**
 * Takes the CPU time readings of the JVM; the agent reports no busy share from them.
 */
class LocalPojoEntryPoint implements CpuTimeStrategy {

    LocalPojoEntryPoint(AgentContext agentContext, MetricFactory metricFactory, int processorCount) {
    }

    public void record(long uptimeMillis, long cpuNanos) {
    }
}
