/*
 * Turns metric rules into requests on invokers. The servers for a rule's domain come from the rule
 * registry, and each combination of server, object name and attribute becomes one startRequest on
 * that server's invoker. Keyed rules are requested under their own object name; default-domain
 * rules are requested once for each MBean the server's query returns. Invokers are created lazily
 * and kept for the collector's lifetime. No exception is caught here, so a failure ends the rule's
 * remaining requests and reaches the caller.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxAttributeMetric;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MBeanRuleRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricRuleConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Collects the rules of the application server's statistics domains through the server's own statistics
 * interface, one invoker per MBean server.
 */
public class WebSphereStatsCollector {

    private final MetricReporter reporter;
    private final MBeanRuleRegistry source;
    /**
     * Shared by both collect methods, with one entry per server seen so far.
     */
    private final Map<MBeanServer, WebSphereMBeanInvoker> invokers = new HashMap<MBeanServer, WebSphereMBeanInvoker>();

    public WebSphereStatsCollector(MetricReporter reporter, MBeanRuleRegistry source) {
        this.reporter = reporter;
        this.source = source;
    }

    /**
     * A keyed rule names the statistics it wants in its key properties: the rule's own name is asked for.
     */
    public void collectKeyedDomain(MetricRuleConfig rule) throws Exception {
        for (MBeanServer server : servers(rule)) {
            for (JmxAttributeMetric metric : rule.getAttributes()) {
                invoker(server, reporter, invokers).startRequest(rule.getObjectName(), rule, metric);
            }
        }
    }

    /**
     * A rule of the default domain is asked for each MBean its name matches.
     */
    public void collectDefaultDomain(MetricRuleConfig rule) throws Exception {
        for (MBeanServer server : servers(rule)) {
            // queryNames applies both the rule's object name pattern and its query expression; for
            // example, two attributes and three matching MBeans on one server give six requests
            // through one invoker.
            for (ObjectName name : server.queryNames(rule.getObjectName(), rule.getQuery())) {
                for (JmxAttributeMetric metric : rule.getAttributes()) {
                    invoker(server, reporter, invokers).startRequest(name, rule, metric);
                }
            }
        }
    }

    private Collection<MBeanServer> servers(MetricRuleConfig rule) {
        // The registry's map is read on every call, so servers it learns of later are used; a
        // domain with no servers gives an empty set and no requests.
        Collection<MBeanServer> servers = source.getServers().get(rule.getDomain());
        return servers == null ? java.util.Collections.<MBeanServer>emptySet() : servers;
    }

    /**
     * Static and handed the cache map, so the session can keep its own invokers with the same
     * lookup. A server not yet in the map gets a new invoker, which is stored before it is
     * returned, so later calls reuse it.
     */
    static WebSphereMBeanInvoker invoker(MBeanServer server, MetricReporter reporter,
                                         Map<MBeanServer, WebSphereMBeanInvoker> invokers) {
        WebSphereMBeanInvoker invoker = invokers.get(server);
        if (invoker == null) {
            invoker = new WebSphereMBeanInvoker(server, reporter);
            invokers.put(server, invoker);
        }
        return invoker;
    }
}
