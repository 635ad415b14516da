/*
 * Wraps one MBeanServer.getAttribute call as a privileged action for PrivilegedRunner, and returns
 * the attribute's current value as the server gives it.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import java.security.PrivilegedExceptionAction;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Reads an MBean attribute.
 */
class LocalPojoEntryPoint implements PrivilegedExceptionAction<Object> {

    private final MBeanServer server;
    private final ObjectName name;
    /**
     * Only the attribute's name is kept, not an Attribute object as the set action takes.
     */
    private final String attribute;

    LocalPojoEntryPoint(JmxAttributeUpdater updater, MBeanServer server, ObjectName name, String attribute) {
        this.server = server;
        this.name = name;
        this.attribute = attribute;
    }

    public Object run() throws Exception {
        return server.getAttribute(name, attribute);
    }
}
