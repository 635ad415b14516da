package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The memory and garbage collection metrics of the JVM, as the JMX service provides them.
 */
public interface MemoryInfoProvider extends MemoryStatsProvider {
}
