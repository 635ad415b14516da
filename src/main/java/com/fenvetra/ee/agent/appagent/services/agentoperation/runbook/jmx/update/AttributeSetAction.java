/*
 * Wraps one MBeanServer.setAttribute call as a privileged action for PrivilegedRunner; the
 * Attribute carries both the attribute's name and its new value.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import java.security.PrivilegedExceptionAction;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Sets an MBean attribute.
 */
class AttributeSetAction implements PrivilegedExceptionAction<Object> {

    private final MBeanServer server;
    private final ObjectName name;
    private final Attribute attribute;

    AttributeSetAction(JmxAttributeUpdater updater, MBeanServer server, ObjectName name, Attribute attribute) {
        this.server = server;
        this.name = name;
        this.attribute = attribute;
    }

    public Object run() throws Exception {
        server.setAttribute(name, attribute);
        // setAttribute yields nothing, so the action returns null, and any failure reaches the
        // caller as an exception from run.
        return null;
    }
}
