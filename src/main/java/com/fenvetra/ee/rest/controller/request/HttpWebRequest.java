/*
 * Builds a request either for a host, port and url or from a MetricBatch, the latter possibly
 * throwing ControllerException. It adds nothing to BaseRequest.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

public class HttpWebRequest extends BaseRequest implements WebRequest {
    public HttpWebRequest(String host, int port, String url, AgentLogger logger) {
        super(host, port, url, logger);
    }

    public HttpWebRequest(MetricBatch response, AgentLogger logger) throws ControllerException {
        super(response, logger);
    }
}
