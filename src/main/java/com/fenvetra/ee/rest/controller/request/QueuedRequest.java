package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

public class QueuedRequest extends RestRequest {
    public QueuedRequest(AgentLogger logger, String host, int port, String url) {
        super(host, port, url, logger);
    }

    public QueuedRequest(MetricBatch response, AgentLogger logger) {
        super(response, logger);
    }
}
