package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;
import java.util.List;

public class HttpSessionRequest extends BaseRequest implements SessionRequest {
    private List metricData;
    private List snapshotData;
    private List eventData;
    private List statsData;

    public HttpSessionRequest(String host, int port, String url, AgentLogger logger) {
        super(host, port, url, logger);
    }

    public HttpSessionRequest(MetricBatch response, AgentLogger logger) throws ControllerException {
        super(response, logger);
    }

    public List getMetricData() {
        return metricData;
    }

    public void setMetricData(List metricData) {
        this.metricData = metricData;
    }

    public List getSnapshotData() {
        return snapshotData;
    }

    public void setSnapshotData(List snapshotData) {
        this.snapshotData = snapshotData;
    }

    public List getEventData() {
        return eventData;
    }

    public void setEventData(List eventData) {
        this.eventData = eventData;
    }

    public List getStatsData() {
        return statsData;
    }

    public void setStatsData(List statsData) {
        this.statsData = statsData;
    }

    public boolean isSuccess() {
        return isSuccessful();
    }
}
