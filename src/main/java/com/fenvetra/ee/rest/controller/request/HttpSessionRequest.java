/*
 * The public constructor targets the fixed PATH and tags the request with a machine id. The
 * protected one, used by TransferRequest, takes any url and sets no id, and the third builds the
 * request from a MetricBatch. Each of the four data setters hands its raw list straight to
 * addItems, and isSuccess exposes isSuccessful under the name SessionRequest declares.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.util.List;

/**
 * Sends the metrics, snapshots, events and statistics gathered since the last send, one element per item: a plain
 * value as the element's text, a DTO as its attributes.
 */
public class HttpSessionRequest extends BaseRequest implements SessionRequest {
    // The controller's path and attribute names are hidden in the first commit: left blank.
    private static final String PATH = "";
    private static final String MACHINE_ID = "";

    /** A request to the controller at host:port on behalf of the given machine. */
    public HttpSessionRequest(String host, int port, String machineId, AgentLogger logger) {
        super(host, port, PATH, logger);
        setAttribute(MACHINE_ID, machineId);
    }

    /**
     * Takes the url from the caller instead of PATH and sets no machine-id attribute. The logger
     * comes first here but last in the super call.
     */
    protected HttpSessionRequest(AgentLogger logger, String host, int port, String url) {
        super(host, port, url, logger);
    }

    public HttpSessionRequest(MetricBatch response, AgentLogger logger) throws ControllerException {
        super(response, logger);
    }

    public void setMetricData(List metricData) {
        // The raw List is not type-checked here, so a list mixing plain values and DTOs is passed
        // on as it is.
        addItems("", metricData);
    }

    public void setSnapshotData(List snapshotData) {
        addItems("", snapshotData);
    }

    public void setEventData(List eventData) {
        addItems("", eventData);
    }

    public void setStatsData(List statsData) {
        addItems("", statsData);
    }

    public boolean isSuccess() {
        return isSuccessful();
    }
}
