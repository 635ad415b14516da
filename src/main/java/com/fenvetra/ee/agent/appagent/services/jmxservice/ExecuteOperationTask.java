/*
 * Runs one MBean operation requested by the controller. call parses the object name and scans for
 * MBean servers grouped by domain. It then converts the string parameter values to their declared
 * types and invokes the operation on the first server where the MBean is registered. run wraps
 * call for callers that need a Runnable, logging failures and dropping the result.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JmxServerScanner;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AttributeConverter;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanExecuteOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperationResult;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Set;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Invokes an MBean operation the controller asked for, on the first MBean server that holds the MBean.
 */
class ExecuteOperationTask implements Runnable, Callable<MBeanOperationResult> {

    private static final Logger logger = Logger.getLogger(ExecuteOperationTask.class.getName());

    private final JmxOperationHandler handler;
    private final MBeanExecuteOperation operation;

    ExecuteOperationTask(JmxOperationHandler handler, MBeanExecuteOperation operation) {
        this.handler = handler;
        this.operation = operation;
    }

    public MBeanOperationResult call() throws Exception {
        ObjectName name = new ObjectName(operation.getObjectName());
        // Only the servers listed under the name's domain are searched; a domain with no servers
        // falls through to the failure result.
        Set<MBeanServer> servers = new JmxServerScanner(new LoggerAdapter(logger), handler).scan().get(name.getDomain());
        if (servers != null) {
            for (MBeanServer server : servers) {
                if (server.isRegistered(name)) {
                    // Null parameter types mean a no-argument operation; otherwise the parameter
                    // values array must be at least as long as the types array.
                    String[] types = operation.getParameterTypes() == null ? new String[0] : operation.getParameterTypes();
                    Object[] params = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        params[i] = AttributeConverter.convert(types[i], operation.getParameterValues()[i]);
                    }
                    Object value = server.invoke(name, operation.getOperationName(), params, types);
                    // The first flag is false on success and true when no server holds the MBean.
                    // A null return becomes an empty string, and any other value goes through
                    // handler.normalizeValue.
                    return new MBeanOperationResult(false, value == null ? "" : String.valueOf(handler.normalizeValue(value)));
                }
            }
        }
        return new MBeanOperationResult(true, "No MBean " + name);
    }

    public void run() {
        try {
            call();
        } catch (Exception e) {
            logger.error(operation.toString(), e);
        }
    }
}
