/*
 * Acts as an UpdateRequest that does nothing. Segment, snapshot and node ID calls are ignored, and
 * every query returns null, false or zero. Only setPayload fails, by throwing
 * UnsupportedOperationException. Callers of execute get null rather than a batch, so they must
 * check the result before using it.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.controller.request.UpdateRequest;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.util.Collection;

public class EmptyRequestDataSink implements UpdateRequest {
    private static final String unsupportedMessage = decodeString("");

    public void addSegments(Collection<RequestSegmentData> collection) {
    }

    public void addSnapshots(Collection<ProcessSnapshotData> collection) {
    }

    /**
     * Unlike the other setters, which drop their input quietly, a payload is refused with an
     * exception.
     */
    public void setPayload(byte[] payload) {
        throw new UnsupportedOperationException(unsupportedMessage);
    }

    public MetricBatch execute() {
        return null;
    }

    public String getRequestName() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }

    /**
     * Reports failure, so any caller that checks isSuccess treats this request as not completed.
     */
    public boolean isSuccess() {
        return false;
    }

    public String getDetails() {
        return null;
    }

    public StringBuilder describeError(Throwable throwable) {
        return null;
    }

    public ResponsePiggyBackObject getPiggyBackObject() {
        return null;
    }

    public boolean hasChanges() {
        return false;
    }

    public long getTimestamp() {
        return 0L;
    }

    public void setNodeId(String s) {
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decodeString(String encoded) {
        // XORs each char with one of five keys chosen by index mod 5 and interns the result; it
        // runs once, at class load, to build the message field.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
