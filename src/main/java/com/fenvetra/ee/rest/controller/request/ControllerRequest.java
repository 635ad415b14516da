/*
 * Declares what the agent needs from any request to the controller: sending it with execute,
 * setting the node id, adding metrics, and reading headers, count and metric names. The default
 * methods either forward to another member or give a fallback, such as toString for getValueString
 * and null for getPiggyBackObject. The setters for timestamp, events, segments and snapshots, and
 * every answer reader, throw UnsupportedOperationException unless an implementation overrides
 * them, so a caller has to know the request kind before using them.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.events.TransientOperation;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A request to the controller, and the answer read back in the same form. The members with a default body are
 * those of requests built on {@link BaseRequest}, which has them; a request of another kind refuses them.
 */
public interface ControllerRequest extends RequestInfo {

    MetricBatch execute();

    void setNodeId(String nodeId);

    void addMetrics(List<RawMetricIdentifier> metrics, AgentType agentType);

    Map<String, String> getHeaders();

    boolean isActive();

    Set<String> getMetricNames();

    int getCount();

    default void setNodeIdString(String nodeId) {
        setNodeId(nodeId);
    }

    /** Sends the request; the outcome is what a response is then read from. */
    default MetricBatch buildBatch() {
        // Gives the same outcome as execute, so on a BaseRequest it sends only while no outcome is
        // held.
        return execute();
    }

    default String getValueString() {
        return toString();
    }

    default ResponsePiggyBackObject getPiggyBackObject() {
        return null;
    }

    default void setTimestamp(String timestamp) {
        // Throws instead of ignoring, so a timestamp is never dropped unnoticed by a request that
        // cannot carry it.
        throw new UnsupportedOperationException("timestamp");
    }

    default void setEvents(List<TransientEventData> events) {
        throw new UnsupportedOperationException("events");
    }

    default void setRequestSegments(List<RequestSegmentData> segments) {
        throw new UnsupportedOperationException("segments");
    }

    default void setProcessSnapshots(List<ProcessSnapshotData> snapshots) {
        throw new UnsupportedOperationException("snapshots");
    }

    default boolean isSuccessful() {
        // The answer readers all fail with the same message, answer.
        throw new UnsupportedOperationException("answer");
    }

    default boolean hasChanges() {
        throw new UnsupportedOperationException("answer");
    }

    default boolean hasValueChanges() {
        throw new UnsupportedOperationException("answer");
    }

    default String getErrorMessage() {
        throw new UnsupportedOperationException("answer");
    }

    default String getDescription() {
        throw new UnsupportedOperationException("answer");
    }

    default List<TransientOperation> getOperations() {
        throw new UnsupportedOperationException("answer");
    }
}
