package com.fenvetra.ee.agent.appagent.kernel;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Finds the MBean server a management command is meant for.
 */
abstract class MBeanManager {

    /**
     * @return the MBean server that has the named bean registered, or null
     */
    abstract MBeanServer findMBeanServer(ObjectName target);
}
