package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The service context as the event dispatchers of the services cast it.
 */
public interface IKernelServices extends ServiceContext2 {
}
