/*
 * Adds getStatus to SessionRequest and redeclares setNodeId and hasChanges. TransferRequest
 * implements it.
 */
package com.fenvetra.ee.rest.controller.request;

/**
 * A request that carries the metric values (and the events sent with them) of one reporting period.
 */
public interface MetricRequest extends SessionRequest {
    void setNodeId(String nodeId);

    boolean hasChanges();

    String getStatus();
}
