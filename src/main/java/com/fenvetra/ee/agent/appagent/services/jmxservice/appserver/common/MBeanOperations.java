/*
 * Works directly on MBean servers and prints to standard output. invokeOperation calls an
 * operation with no arguments on every given server that registers the named MBean.
 * printAttributes lists each MBean that a pattern matches, with its readable attributes. A
 * malformed name, or any failing call other than an attribute read, ends the command with a
 * JMException.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The JMX console's commands: print the attributes of the MBeans a name pattern matches, and invoke an operation
 * without arguments on an MBean. Both write to standard output.
 */
final class MBeanOperations {

    private MBeanOperations() {
    }

    // Invokes the operation on the MBean in each server that has it and prints what it returned.
    static void invokeOperation(Set<MBeanServer> servers, String methodName, String objectName) throws JMException {
        ObjectName name = new ObjectName(objectName);
        for (MBeanServer server : servers) {
            if (server.isRegistered(name)) {
                // The result is printed as text, so an operation that returns nothing prints null.
                // A failure on one server ends the loop before the later servers are tried.
                System.out.println(server.invoke(name, methodName, new Object[0], new String[0]));
            }
        }
    }

    // Prints name=value for each readable attribute whose name contains the filter (all of them for an empty filter).
    static void printAttributes(MBeanServer server, String mbeanName, String filter) throws JMException {
        for (ObjectName name : server.queryNames(new ObjectName(mbeanName), null)) {
            System.out.println(name);
            for (MBeanAttributeInfo attribute : server.getMBeanInfo(name).getAttributes()) {
                if (attribute.isReadable() && attribute.getName().contains(filter)) {
                    Object value;
                    try {
                        // A failed read prints the exception in place of the value, so one bad
                        // attribute does not stop the listing.
                        value = server.getAttribute(name, attribute.getName());
                    } catch (Exception e) {
                        value = e;
                    }
                    System.out.println("  " + attribute.getName() + "=" + value);
                }
            }
        }
    }
}
