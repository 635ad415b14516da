/*
 * Lets a sender fill an update with segments, snapshots or a raw payload and run execute for a
 * MetricBatch. It then reads success, error text, details, timestamp and the piggy-backed object.
 * HttpUpdateRequest implements it.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.util.Collection;

public interface UpdateRequest {

    void addSegments(Collection<RequestSegmentData> segments);

    void addSnapshots(Collection<ProcessSnapshotData> snapshots);

    void setPayload(byte[] payload);

    MetricBatch execute();

    String getRequestName();

    String getErrorMessage();

    boolean isSuccess();

    String getDetails();

    StringBuilder describeError(Throwable throwable);

    ResponsePiggyBackObject getPiggyBackObject();

    boolean hasChanges();

    long getTimestamp();

    void setNodeId(String nodeId);
}
