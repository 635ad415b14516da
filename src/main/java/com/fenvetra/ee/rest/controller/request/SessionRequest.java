/*
 * Lets a sender fill a request with metric, snapshot, event and stats lists, run execute for a
 * MetricBatch, and then check isSuccess or getErrorMessage.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.spi.MetricBatch;
import java.util.List;

public interface SessionRequest extends RequestInfo {
    void setMetricData(List metricData);

    void setSnapshotData(List snapshotData);

    void setEventData(List eventData);

    void setStatsData(List statsData);

    void setNodeId(String nodeId);

    boolean hasChanges();

    boolean isSuccess();

    String getErrorMessage();

    MetricBatch execute();
}
