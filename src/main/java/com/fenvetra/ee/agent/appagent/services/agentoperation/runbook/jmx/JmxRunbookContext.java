package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.ee.agent.runbook.RunbookContext;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * What JMX runbooks run in: the platform MBean server.
 */
public class JmxRunbookContext implements RunbookContext {

    public MBeanServer getServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }
}
