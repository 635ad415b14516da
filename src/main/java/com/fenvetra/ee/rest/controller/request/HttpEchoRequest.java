/*
 * Targets either a host and port with a blank url, or a full url with a null host and port 0, and
 * adds nothing else to BaseRequest.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

public class HttpEchoRequest extends BaseRequest implements EchoRequest {
    public HttpEchoRequest(String host, int port, AgentLogger logger) {
        super(host, port, "", logger);
    }

    public HttpEchoRequest(String url, AgentLogger logger) {
        super(null, 0, url, logger);
    }
}
