/*
 * A session request that takes its url from the caller instead of the fixed session path and reads
 * a status attribute back.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

public class TransferRequest extends HttpSessionRequest implements MetricRequest {
    public TransferRequest(String host, int port, String url, AgentLogger logger) {
        // Uses the protected HttpSessionRequest constructor, so no machine-id attribute is set.
        super(logger, host, port, url);
    }

    public TransferRequest(MetricBatch response, AgentLogger logger) throws ControllerException {
        super(response, logger);
    }

    public String getStatus() {
        // Returns the raw attribute text, null when absent.
        return getAttribute("");
    }
}
