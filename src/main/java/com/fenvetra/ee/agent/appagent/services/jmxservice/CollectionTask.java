/*
 * A task that runs a JmxCollector, logging any Throwable under the task name so that a failure
 * does not propagate out of run.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.util.javaspecific.Runnable;

/**
 * The JMX service's periodic collection: runs the collector unless reporting is to be skipped.
 */
class CollectionTask implements Runnable {

    private final JmxService2 service;
    private final JmxCollector collector;
    private final String taskName;

    private CollectionTask(JmxService2 service, JmxCollector collector, String taskName) {
        this.service = service;
        this.collector = collector;
        this.taskName = taskName;
    }

    CollectionTask(JmxService2 service, JmxCollector collector, String taskName, CollectionTask unused) {
        this(service, collector, taskName);
    }

    public void run() {
        // When isReportingActive is true for the service, this run collects nothing.
        if (JmxService2.isReportingActive(service)) {
            return;
        }
        try {
            collector.collect();
        } catch (Throwable t) {
            // Logs through the service's logger rather than a static one.
            JmxService2.getLogger(service).error(taskName, t);
        }
    }
}
