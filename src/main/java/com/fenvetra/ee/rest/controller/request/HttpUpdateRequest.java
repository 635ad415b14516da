/*
 * Fills an update with elements built from each segment or snapshot through DtoAttributes.of, or
 * with a whole payload decoded into body. After execute it reads the result back: success, details
 * and timestamp, and an error line built from the endpoint path, the error message and any
 * throwable.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

/**
 * Sends request segments and snapshots, one element each with the DTO's fields, or a payload given whole as
 * the body.
 */
public class HttpUpdateRequest extends BaseRequest implements UpdateRequest {

    public HttpUpdateRequest(AgentLogger logger, String host, int port, String url) {
        super(host, port, url, logger);
    }

    public HttpUpdateRequest(MetricBatch response, AgentLogger logger) throws ControllerException {
        super(response, logger);
    }

    public void addSegments(Collection<RequestSegmentData> collection) {
        // Elements follow the collection's iteration order. An empty collection adds nothing, and
        // a null one throws NullPointerException.
        for (RequestSegmentData segment : collection) {
            addElement("", DtoAttributes.of(segment));
        }
    }

    public void addSnapshots(Collection<ProcessSnapshotData> collection) {
        for (ProcessSnapshotData snapshot : collection) {
            addElement("", DtoAttributes.of(snapshot));
        }
    }

    public void setPayload(byte[] payload) {
        try {
            // Malformed byte sequences become U+FFFD instead of failing, and a null payload throws
            // NullPointerException. Every Java platform supports UTF-8, so the catch is not
            // expected to run.
            this.body = new String(payload, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getRequestName() {
        return getEndpointPath();
    }

    public boolean isSuccess() {
        return isSuccessful();
    }

    public String getDetails() {
        return getAttribute("");
    }

    public StringBuilder describeError(Throwable throwable) {
        // String.valueOf turns a null path into the text null. With path upd, error message
        // timeout and an IOException carrying x, the result reads upd: timeout:
        // java.io.IOException: x.
        StringBuilder sb = new StringBuilder(String.valueOf(getEndpointPath()));
        if (getErrorMessage() != null) {
            sb.append(": ").append(getErrorMessage());
        }
        if (throwable != null) {
            sb.append(": ").append(throwable);
        }
        return sb;
    }

    public long getTimestamp() {
        String t = getAttribute("");
        // An absent attribute gives 0, and non-numeric text throws NumberFormatException.
        return t == null ? 0L : Long.parseLong(t);
    }
}
