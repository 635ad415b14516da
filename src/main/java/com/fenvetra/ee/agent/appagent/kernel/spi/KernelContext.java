/*
 * Read by a thread that waits on the kernel at start; the nested ReportingService and Reporter let
 * it trigger a report.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.util.Map;

/**
 * What a thread that waits on the kernel at start reads: the kernel's metric side, the started services by name and
 * the service that reports the collected data to the controller.
 */
public interface KernelContext {

    /**
     * @return the kernel's metric side
     */
    ConfigService getAgentContext();

    /**
     * Values are typed with a wildcard, so readers cast each one to the service type they need.
     */
    Map<String, ?> getServiceMap();

    /**
     * A report is triggered through getReportingService().getReporter().report().
     */
    ReportingService getReportingService();

    /** The service that sends the collected data to the controller. */
    interface ReportingService {

        Reporter getReporter();
    }

    /** Sends what has been collected now, without waiting for its next turn. */
    interface Reporter {

        void report();
    }
}
