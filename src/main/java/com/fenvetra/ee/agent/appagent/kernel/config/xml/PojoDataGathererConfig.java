/*
 * Scheduled poll task: run passes the MBeanManager it was built with to the configuration
 * channel's onEvent, and any property change makes the manager update itself.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.spi.MBeanManager;
import com.fenvetra.ee.agent.commonservices.ServiceHandler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * One poll of the configuration channel: applies the channel's state (registering first, then asking for the
 * configuration). A change of the poll interval reschedules the polls.
 */
class PojoDataGathererConfig implements Runnable, ServiceHandler {

    private static final Logger logger = Logger.getLogger(PojoDataGathererConfig.class.getName());

    private final AgentConfigManager manager;

    private final MBeanManager mbeanManager;

    PojoDataGathererConfig(AgentConfigManager manager, MBeanManager mbeanManager) {
        this.manager = manager;
        this.mbeanManager = mbeanManager;
    }

    public void run() {
        // Runtime exceptions are logged rather than thrown, so a failed poll does not propagate
        // out of run to whatever runs this task; Errors still propagate.
        try {
            manager.configChannel.onEvent(mbeanManager);
        } catch (RuntimeException e) {
            logger.error("Polling the configuration channel failed", e);
        }
    }

    public void onPropertyChanged(String name, String value) {
        // Every property change leads to the same call, whatever the name or value; the manager
        // gets a null first argument and Boolean.FALSE.
        manager.update(null, Boolean.FALSE);
    }
}
