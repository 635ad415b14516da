package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HttpUpdateRequest extends BaseRequest implements UpdateRequest {
    private final List<RequestSegmentData> segments = new ArrayList<RequestSegmentData>();
    private final List<ProcessSnapshotData> snapshots = new ArrayList<ProcessSnapshotData>();
    private byte[] payload;

    public HttpUpdateRequest(AgentLogger logger, String host, int port, String url) {
        super(host, port, url, logger);
    }

    public HttpUpdateRequest(MetricBatch response, AgentLogger logger) throws ControllerException {
        super(response, logger);
    }

    public void addSegments(Collection<RequestSegmentData> collection) {
        segments.addAll(collection);
    }

    public void addSnapshots(Collection<ProcessSnapshotData> collection) {
        snapshots.addAll(collection);
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public String getRequestName() {
        return getEndpointPath();
    }

    public boolean isSuccess() {
        return isSuccessful();
    }

    public String getDetails() {
        return getAttribute("description");
    }

    public StringBuilder describeError(Throwable throwable) {
        StringBuilder sb = new StringBuilder(String.valueOf(getEndpointPath()));
        if (getErrorMessage() != null) {
            sb.append(": ").append(getErrorMessage());
        }
        if (throwable != null) {
            sb.append(": ").append(throwable);
        }
        return sb;
    }

    public long getTimestamp() {
        String t = getAttribute("timestamp");
        return t == null ? 0L : Long.parseLong(t);
    }
}
