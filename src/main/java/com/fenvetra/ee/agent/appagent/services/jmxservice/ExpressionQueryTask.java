/*
 * Lists, as names only, the MBeans of one MBean server that an object name pattern and a query
 * expression select. It appends them to a result list that other calls share, and stops once that
 * list reaches JmxOperationHandler.maxBeans. As a PrivilegedExceptionAction it can be run through
 * AccessController.doPrivileged. Its Boolean tells the caller whether the limit cut the listing
 * short.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;

import java.security.PrivilegedExceptionAction;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Adds to the result, for the server's own query class, the MBeans of one MBean server that the name and the
 * query expression match; gives true once the result holds as many MBeans as the handler allows.
 */
class ExpressionQueryTask implements PrivilegedExceptionAction<Boolean> {

    private final List<MBean> result;
    private final QueryExp queryExp;
    private final ObjectName objectName;
    private final MBeanServer server;

    ExpressionQueryTask(JmxOperationHandler handler, List<MBean> result, QueryExp queryExp, MBeanQuery query,
                        boolean namesOnly, ObjectName objectName, MBeanServer server) {
        this.result = result;
        this.queryExp = queryExp;
        this.objectName = objectName;
        this.server = server;
    }

    public Boolean run() {
        for (ObjectName name : server.queryNames(objectName, queryExp)) {
            // The limit is checked before each add and counts beans already in the shared list.
            // With maxBeans 3 and 2 beans already held, 5 matching names add one bean and return
            // TRUE. An empty list and exactly 3 names add all three and return FALSE.
            if (result.size() >= JmxOperationHandler.maxBeans) {
                return Boolean.TRUE;
            }
            MBean bean = new MBean();
            bean.setObjectName(name.getCanonicalName());
            // Only the canonical name is filled in; attributes are marked absent and given as an
            // empty array, never null.
            bean.setAttributesPresent(false);
            bean.setAttributes(new MBeanAttribute[0]);
            result.add(bean);
        }
        return Boolean.FALSE;
    }
}
