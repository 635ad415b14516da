package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransientConfigProvider;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Map;

/**
 * What the kernel shares with code that runs outside a service: the settings of the transient operations.
 */
public class AgentRuntime {
    private final TransientConfigProvider transientConfigProvider = new TransientConfigProvider();

    AgentRuntime(ServiceContext2 serviceContext, Scheduler scheduler, Map<String, long[]> metricRegistry) {
    }

    private volatile int threshold;

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /** The settings of the transient operations the controller runs on the agent. */
    public TransientConfigProvider getTransientConfigProvider() {
        return transientConfigProvider;
    }
}
