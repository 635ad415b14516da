/*
 * The kernel view given to services: its configuration and life cycle managers, its install and
 * log folders, and the JVM's Instrumentation.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.lang.instrument.Instrumentation;

/**
 * The agent's kernel as the services see it: its folders, its configuration and its service life cycle.
 */
public interface IKernel {

    IConfigManager getConfigManager();

    ILifeCycleManager getLifeCycleManager();

    String getInstallDir();

    String getLogsDir();

    /**
     * The java.lang.instrument handle the agent was started with.
     */
    Instrumentation getInstrumentation();
}
