/*
 * Inherits RestRequest's configuration fields and attribute accessors unchanged. Both constructors
 * pass straight through, and the MetricBatch one may throw ControllerException.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

public class QueuedRequest extends RestRequest {
    public QueuedRequest(AgentLogger logger, String host, int port, String url) {
        super(logger, host, port, url);
    }

    public QueuedRequest(MetricBatch response, AgentLogger logger) throws ControllerException {
        super(response, logger);
    }
}
