package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;

/**
 * The kernel's service side: the life cycle of the services and what they report through.
 */
public interface ServiceKernel extends ILifeCycleManager {

    /**
     * @return the reporter of the application's own metrics and events
     */
    IMetricAndEventReporter getMetricReporter();
}
