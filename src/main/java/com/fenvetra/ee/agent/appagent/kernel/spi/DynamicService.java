/*
 * A service loaded at run time that is also handed a kernel listener.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A service loaded at run time from a service folder; it is given the listener that registers its management beans.
 */
public interface DynamicService extends AgentService {

    /**
     * The listener is itself a service, since KernelListener extends AgentService.
     */
    void setKernelListener(KernelListener listener);
}
