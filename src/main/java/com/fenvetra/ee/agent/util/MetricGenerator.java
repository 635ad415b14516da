/*
 * Holds the on/off state of metric generation: set once at construction, then replaced by each
 * reported property change.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.commonservices.ServiceHandler;
import com.fenvetra.ee.util.spi.Scheduler;

/** The switch of the agent's own metric generation, kept in step with the agent property it is registered for. */
public class MetricGenerator implements ServiceHandler {

    /**
     * Volatile so a value written by the thread reporting changes is seen by every thread reading
     * it.
     */
    private volatile boolean enabled;

    public MetricGenerator(AgentKernel eventService, Scheduler executor, boolean enabled) {
        this.enabled = enabled;
    }

    public void onPropertyChanged(String name, String value) {
        // parseBoolean yields true only for "true" in any letter case; null or any other text
        // turns generation off.
        enabled = Boolean.parseBoolean(value);
    }
}
