package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.spi.MBeanManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.commonservices.ServiceHandler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * One poll of the configuration channel: applies the channel's state (registering first) and, once the agent has
 * registered, starts the services the configuration enables. A change of the poll interval reschedules the polls.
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
        RegistrationConfigChannel channel = manager.configChannel;
        boolean wasInitialized = channel.isInitialized();
        try {
            channel.onEvent(mbeanManager);
            if (!wasInitialized && channel.isInitialized()) {
                mbeanManager.startServices(manager.getServiceBootstapInfo().getServiceNames());
            }
        } catch (StartException e) {
            logger.error("Starting the agent services failed", e);
        } catch (RuntimeException e) {
            logger.error("Polling the configuration channel failed", e);
        }
    }

    public void onPropertyChanged(String name, String value) {
        manager.update(null, Boolean.FALSE);
    }
}
