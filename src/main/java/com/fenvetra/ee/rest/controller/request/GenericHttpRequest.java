/*
 * A BaseRequest sent to a given host, port and path, or to the URL of an earlier outcome; with a
 * null host, send uses that URL as is.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

public class GenericHttpRequest extends BaseRequest implements GenericRequest {
    public GenericHttpRequest(AgentLogger logger, String host, int port, String url) {
        super(host, port, url, logger);
    }

    public GenericHttpRequest(MetricBatch response, AgentLogger logger) {
        // Unlike BaseRequest's MetricBatch constructor, this neither parses the response nor
        // checks it for failure, and holds no outcome, so execute sends again.
        super(null, 0, response.getUrl(), logger);
    }
}
