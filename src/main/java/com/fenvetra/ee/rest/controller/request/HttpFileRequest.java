/*
 * Points a file request at a host, port and url, or at a url alone with a null host and port 0.
 * The five-argument form also records the file name as an attribute after the base request is
 * built.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

public class HttpFileRequest extends BaseRequest implements FileRequest {
    public HttpFileRequest(String host, int port, String url, AgentLogger logger) {
        super(host, port, url, logger);
    }

    public HttpFileRequest(String url, AgentLogger logger) {
        super(null, 0, url, logger);
    }

    public HttpFileRequest(String host, int port, String url, String fileName, AgentLogger logger) {
        super(host, port, url, logger);
        setAttribute("", fileName);
    }
}
