/*
 * Base service context: the kernel, plus lookup of a started service by type.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * What the kernel gives every service it starts.
 */
public interface ServiceContext {

    IKernel getKernel();

    /**
     * @return the started service that is an instance of the given type, or null
     */
    AgentService getService(Class<?> type);
}
