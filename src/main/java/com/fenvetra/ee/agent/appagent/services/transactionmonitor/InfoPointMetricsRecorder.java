/*
 * Receives information point data in two ways: recordCall for one call's duration and error flag,
 * and recordMetrics for precomputed per-minute call and error rates, each tagged with the point's
 * name and config.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointConfig;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;

/** Takes the calls, times and errors of the information points, and their custom metric definitions. */
public interface InfoPointMetricsRecorder {

    void recordCall(long duration, boolean errorOccurred, String infoPoint, InfoPointConfig ipp);

    void recordMetrics(long duration, long callsPerMin, long errorsPerMin, String infoPoint, InfoPointConfig ipp);

    void registerDefinition(InfoPointMetricDefinition definition, String infoPoint);

    void registerTransaction(InfoPointConfig ipp);
}
