/*
 * Each run empties the shared ManagedObjectCache and logs how many entries it held, along with the
 * reset scope and the kernel's install directory. When there is no config manager, or its channel
 * reports no registration, the run does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Resets the managed objects the JMX metric rules fill, so that their values start again from the next
 * collection. Nothing is reset while the agent is not registered with the controller.
 */
public class JmxResetTask implements Runnable {

    private static final Logger logger = Logger.getLogger(JmxResetTask.class.getName());

    // Scope of the reset set by the service property, logged with each reset
    public static volatile int resetScope;

    private final IKernel kernel;
    private final IConfigManager configManager;

    public JmxResetTask(IKernel kernel, IConfigManager configManager) {
        this.kernel = kernel;
        this.configManager = configManager;
    }

    public void run() {
        // The null check comes first, so a task built without a config manager does nothing
        // instead of failing.
        if (configManager == null || !configManager.getIConfigChannel().isRegistered()) {
            return;
        }
        // The size is taken before clearing so the log shows how many entries the reset dropped.
        int count = ManagedObjectCache.getCache().size();
        ManagedObjectCache.getCache().clear();
        logger.info("Reset " + count + " JMX managed objects, scope " + resetScope + ", install dir "
                + kernel.getInstallDir());
    }
}
