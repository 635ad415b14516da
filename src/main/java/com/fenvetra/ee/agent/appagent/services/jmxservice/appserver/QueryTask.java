/*
 * Binds a query to one server so that an executor can take it either as a Callable, which returns
 * the matched names from the helper's queryNames, or as a Runnable, which runs the same query and
 * drops the result.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.util.javaspecific.Runnable;

import java.util.Set;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Queries an MBean server for the names a rule matches, on the scheduler so that a slow server can be timed out.
 */
class QueryTask implements Runnable, Callable<Set<ObjectName>> {

    private final MBeanQueryHelper helper;
    private final ObjectName objectName;
    private final QueryExp query;
    private final MBeanServer server;

    QueryTask(MBeanQueryHelper helper, ObjectName objectName, QueryExp query, MBeanServer server) {
        this.helper = helper;
        this.objectName = objectName;
        this.query = query;
        this.server = server;
    }

    public Set<ObjectName> call() {
        return helper.queryNames(objectName, query, server);
    }

    public void run() {
        call();
    }
}
