/*
 * Finds MBean names for a controller query. It scans for MBean servers grouped by domain, builds
 * an object name pattern from the query's domain and pattern, and turns each name that every
 * matching server returns into an MBean holding only its canonical name. No attributes are ever
 * read, so each MBean carries an empty attribute list and is marked as having none.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JmxServerScanner;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Lists, by name only, the MBeans of the queried domain that the query's pattern matches, on every MBean server
 * that holds the domain.
 */
public class WebSphereBeanFinder {

    private final LoggerAdapter logger;

    public WebSphereBeanFinder(LoggerAdapter logger) {
        this.logger = logger;
    }

    public MBean[] findBeans(MBeanQuery query) {
        List<MBean> beans = new ArrayList<MBean>();
        // The scan runs anew on every call, so servers registered since the last query are found;
        // a domain that no server holds yields null here and an empty result.
        Set<MBeanServer> servers = new JmxServerScanner(logger, this).scan().get(query.getDomain());
        if (servers == null) {
            return new MBean[0];
        }
        // A null or empty pattern matches everything: domain "Sample" with no pattern gives the
        // object name "Sample:*".
        String pattern = query.getMbeanPattern() == null || query.getMbeanPattern().length() == 0 ? "*" : query.getMbeanPattern();
        try {
            ObjectName name = new ObjectName(query.getDomain() + ":" + pattern);
            for (MBeanServer server : servers) {
                // A name held by two servers is listed twice, once for each server.
                for (ObjectName found : server.queryNames(name, null)) {
                    MBean bean = new MBean();
                    bean.setObjectName(found.getCanonicalName());
                    bean.setAttributesPresent(false);
                    bean.setAttributes(new MBeanAttribute[0]);
                    beans.add(bean);
                }
            }
        } catch (Exception e) {
            logger.debug("Could not query " + query.getDomain() + ": " + e);
        }
        return beans.toArray(new MBean[beans.size()]);
    }
}
