/*
 * Four calls that match the add, subtract, set and invoke actions; each acts on the MBean that the
 * server and name identify and returns its outcome as an update-package CollectionFactory.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update.CollectionFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Changes MBean attributes and invokes MBean operations, each call giving back its outcome.
 */
public interface AttributeHandler {

    CollectionFactory addAttribute(MBeanServer server, ObjectName name, String attribute, Object limit, Object delta);

    CollectionFactory subtractAttribute(MBeanServer server, ObjectName name, String attribute, Object limit, Object delta);

    CollectionFactory setAttribute(MBeanServer server, ObjectName name, String attribute, Object value);

    /**
     * As in MBeanServer.invoke, signature holds the class names of params, so the server can tell
     * overloaded operations apart.
     */
    CollectionFactory invokeOperation(MBeanServer server, ObjectName name, String operation, Object[] params, String[] signature);
}
