/*
 * Carries one collection request across a privileged call. The invoker fills in objectName,
 * request and metric, then hands the object over, and run passes those values back to the
 * invoker's static delegateProcess.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxAttributeMetric;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricRuleConfig;

import java.security.PrivilegedExceptionAction;

import javax.management.ObjectName;

/**
 * The request the invoker hands to the server's registry, which runs it back with the server's rights.
 */
class RequestBean implements PrivilegedExceptionAction<Object> {

    private final WebSphereMBeanInvoker invoker;
    ObjectName objectName;
    MetricRuleConfig request;
    JmxAttributeMetric metric;

    RequestBean(WebSphereMBeanInvoker invoker) {
        this.invoker = invoker;
    }

    /**
     * Returns null because the action has no result of its own; an exception from delegateProcess
     * leaves run unchanged.
     */
    public Object run() throws Exception {
        WebSphereMBeanInvoker.delegateProcess(invoker, objectName, request, metric);
        return null;
    }
}
