/*
 * A privileged action that lists MBean names on one server. The three fields must be set before
 * run, because the constructor stores nothing. Each result carries only a canonical object name
 * and an empty attribute array.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Lists, for the server's own query class, the MBeans of the queried domain and pattern on one MBean server; the
 * handler sets the server, the server's root MBean and the query before each run.
 */
class BeanQueryTask implements PrivilegedExceptionAction<MBean[]> {

    MBeanServer server;
    ObjectName rootName;
    MBeanQuery query;

    BeanQueryTask(JmxOperationHandler handler, BeanQueryTask unused) {
    }

    public MBean[] run() throws Exception {
        // With a null domain, an empty pattern and a root MBean in the java.lang domain, the query
        // becomes java.lang:*.
        String pattern = query.getMbeanPattern() == null || query.getMbeanPattern().length() == 0 ? "*" : query.getMbeanPattern();
        String domain = query.getDomain() == null ? rootName.getDomain() : query.getDomain();
        List<MBean> beans = new ArrayList<MBean>();
        for (ObjectName name : server.queryNames(new ObjectName(domain + ":" + pattern), null)) {
            // Stops once JmxOperationHandler.maxBeans names have been collected, so at most that
            // many beans are returned.
            if (beans.size() >= JmxOperationHandler.maxBeans) {
                break;
            }
            MBean bean = new MBean();
            bean.setObjectName(name.getCanonicalName());
            bean.setAttributesPresent(false);
            bean.setAttributes(new MBeanAttribute[0]);
            beans.add(bean);
        }
        return beans.toArray(new MBean[beans.size()]);
    }
}
