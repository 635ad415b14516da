/*
 * Polls the heap every 30 seconds, starting 30 seconds after start, while the agent is switched
 * off. When used heap falls below max times the monitor's critical threshold, it cancels its own
 * task, clears the interceptors' disabled flag and re-enables the agent's life cycle.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.MemoryStatsProvider;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;

import java.lang.management.MemoryUsage;

/**
 * Watches the heap while the memory monitor has the agent switched off, and switches it back on once the heap's
 * use has fallen below the monitor's critical threshold.
 */
class ShutdownWatcher implements Runnable {

    private static final long CHECK_PERIOD_SECONDS = 30L;

    private final MemoryMonitor monitor;
    private final LifeCycleManager lifeCycleManager;
    private final MemoryStatsProvider memoryProbe;
    private volatile ScheduledTask task;

    ShutdownWatcher(MemoryMonitor monitor, LifeCycleManager lifeCycleManager, MemoryStatsProvider memoryProbe) {
        this.monitor = monitor;
        this.lifeCycleManager = lifeCycleManager;
        this.memoryProbe = memoryProbe;
    }

    void start() {
        task = AgentConfiguration.getScheduler().scheduleAtFixedRate(this, CHECK_PERIOD_SECONDS, CHECK_PERIOD_SECONDS,
                AgentTimeUnit.SECONDS);
    }

    void stop() {
        if (task != null) {
            // cancel(false) lets a check that is already running finish. stop also detaches this
            // watcher from the monitor, and calling it before start only does the detach.
            task.cancel(false);
        }
        monitor.clearShutdownWatcher(this);
    }

    public void run() {
        MemoryUsage usage = memoryProbe.getHeapUsage();
        // Example: a max of 1,000 MB and a threshold of 0.9 give a limit of 900 MB, so 850 MB used
        // resumes the agent and 900 MB does not. A null reading skips the check until the next
        // period.
        if (usage != null && usage.getUsed() < (long) (usage.getMax() * monitor.getCriticalThreshold())) {
            // Stopping first keeps a later period from re-enabling the agent a second time.
            stop();
            BaseMethodInterceptorDelegatorBoot.setAgentDisabled(false);
            lifeCycleManager.enable();
        }
    }
}
