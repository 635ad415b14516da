package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A management bean (a standard MBean) that a dynamic service registers through the kernel.
 */
public interface IDynamicMBeanBase {
}
