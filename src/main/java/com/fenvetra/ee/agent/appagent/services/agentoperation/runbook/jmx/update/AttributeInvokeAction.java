/*
 * Wraps one MBeanServer.invoke call as a privileged action that can be handed to PrivilegedRunner.
 * The target, operation name, arguments and signature are fixed at construction, and the
 * operation's return value becomes the action's result.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import java.security.PrivilegedExceptionAction;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Invokes an MBean operation and gives back what it returned.
 */
class AttributeInvokeAction implements PrivilegedExceptionAction<Object> {

    private final MBeanServer server;
    private final ObjectName name;
    private final String operation;
    private final Object[] params;
    private final String[] signature;

    AttributeInvokeAction(JmxAttributeUpdater updater, MBeanServer server, ObjectName name, String operation,
                          Object[] params, String[] signature) {
        this.server = server;
        this.name = name;
        this.operation = operation;
        // The arrays are held as given; as invoke expects, the signature lists one type name per
        // argument, in the same order.
        this.params = params;
        this.signature = signature;
    }

    public Object run() throws Exception {
        return server.invoke(name, operation, params, signature);
    }
}
