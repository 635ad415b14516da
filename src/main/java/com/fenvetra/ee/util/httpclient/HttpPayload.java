/*
 * An abstract request body that concrete payloads fill in: its bytes (getContent, made abstract
 * again here), name, content type, result, and whether it streams or has content.
 */
package com.fenvetra.ee.util.httpclient;

import com.fenvetra.ee.util.spi.MetricBatch;

/** The body of a request to the controller, and the outcome it gets. */
public abstract class HttpPayload extends MetricBatch {

    @Override
    public abstract byte[] getContent();

    public abstract String getName();

    public abstract Object getResult();

    public abstract boolean isStreaming();

    public abstract boolean hasContent();

    public abstract String getContentType();
}
