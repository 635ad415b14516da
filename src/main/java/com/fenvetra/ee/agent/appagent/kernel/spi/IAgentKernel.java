/*
 * Adds to the kernel view a start method that may fail with StartException.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The kernel as its starter sees it.
 */
public interface IAgentKernel extends IKernel {

    void start() throws StartException;
}
