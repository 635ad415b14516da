/*
 * Finds a host name by reflection. The argument is used directly if it is already an address.
 * Otherwise the first public, non-static, argument-less method whose return type is exactly
 * InetAddress or InetSocketAddress is invoked.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** Reads the broker host of a connection from the address the connection exposes. */
final class ConfigGate {

    private ConfigGate() {
    }

    static String getHost(Object connection) {
        if (connection == null) {
            return null;
        }
        Object address = connection;
        if (!(address instanceof InetAddress) && !(address instanceof InetSocketAddress)) {
            address = null;
            // getMethods returns methods in no fixed order, so with several matching getters the
            // one used can vary. An exception from the chosen getter gives null rather than a try
            // of the next one.
            for (Method method : connection.getClass().getMethods()) {
                Class<?> type = method.getReturnType();
                // The return type must be exactly one of the two classes; a getter declared to
                // return a subclass such as Inet4Address does not match.
                if (method.getParameterTypes().length == 0 && !Modifier.isStatic(method.getModifiers())
                        && (type == InetAddress.class || type == InetSocketAddress.class)) {
                    try {
                        address = method.invoke(connection);
                    } catch (Exception e) {
                        return null;
                    }
                    break;
                }
            }
        }
        if (address instanceof InetSocketAddress) {
            // getHostString returns the literal IP without a reverse lookup when the address was
            // built from one. getHostName on an InetAddress may perform such a lookup.
            return ((InetSocketAddress) address).getHostString();
        }
        // A getter that returned null, or finding no matching getter, ends here with null.
        return address instanceof InetAddress ? ((InetAddress) address).getHostName() : null;
    }
}
