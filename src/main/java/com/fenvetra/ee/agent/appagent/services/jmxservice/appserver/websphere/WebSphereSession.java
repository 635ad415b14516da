/*
 * Collects grouped metric rules once per call. It scans for MBean servers by domain, then for each
 * rule asks every server holding the rule's domain for each of the rule's attributes, through an
 * invoker kept per server. The invokers live in this session's own map and are built through the
 * stats collector's static factory, so they are reused across calls to collect but never shared
 * with a collector. A failure on one attribute is logged, and the remaining attributes and rules
 * still run.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JmxServerScanner;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxAttributeMetric;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricRuleConfig;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;

/**
 * A session with the application server's statistics interface: collects the keyed rules, grouped by statistics
 * type, from every MBean server that holds their domain.
 */
public class WebSphereSession {

    private static final Logger logger = Logger.getLogger(WebSphereSession.class.getName());

    private final MetricReporter reporter;
    private final Map<MBeanServer, WebSphereMBeanInvoker> invokers = new HashMap<MBeanServer, WebSphereMBeanInvoker>();

    public WebSphereSession(MetricReporter reporter) {
        this.reporter = reporter;
    }

    public void collect(Map<String, List<MetricRuleConfig>> rulesByType) {
        // An empty map returns before any scan is made.
        if (rulesByType.isEmpty()) {
            return;
        }
        // A fresh scan on each call picks up servers that appeared since the last collection.
        Map<String, Set<MBeanServer>> domains = new JmxServerScanner(new LoggerAdapter(logger), this).scan();
        // Only the rule lists are used; the type keys add no filter here.
        for (List<MetricRuleConfig> rules : rulesByType.values()) {
            for (MetricRuleConfig rule : rules) {
                // Rules whose domain no server holds are skipped without a log entry.
                Set<MBeanServer> servers = domains.get(rule.getDomain());
                if (servers == null) {
                    continue;
                }
                for (MBeanServer server : servers) {
                    for (JmxAttributeMetric metric : rule.getAttributes()) {
                        try {
                            // The rule's own object name is requested as is, with no query against
                            // the server, as collectKeyedDomain does.
                            WebSphereStatsCollector.invoker(server, reporter, invokers).startRequest(rule.getObjectName(), rule, metric);
                        } catch (Exception e) {
                            logger.warn("Could not collect " + metric + " from " + rule.getObjectName(), e);
                        }
                    }
                }
            }
        }
    }
}
