/*
 * Builds a plain request from a MetricBatch, which may throw ControllerException, or from a
 * logger, host, port and url, with the logger moved to the last position for BaseRequest.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

public class HttpPlainRequest extends BaseRequest implements PlainRequest {
    public HttpPlainRequest(MetricBatch response, AgentLogger logger) throws ControllerException {
        super(response, logger);
    }

    public HttpPlainRequest(AgentLogger logger, String host, int port, String url) {
        super(host, port, url, logger);
    }
}
