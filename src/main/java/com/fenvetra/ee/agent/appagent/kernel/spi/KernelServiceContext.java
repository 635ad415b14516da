package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The service context as the transaction and JMX services cast it.
 */
public interface KernelServiceContext extends ServiceContext2 {
}
