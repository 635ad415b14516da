package com.fenvetra.ee.rest.controller.request;

public interface MetricRequest extends RequestInfo {
    void setNodeId(String nodeId);

    boolean hasChanges();

    String getStatus();
}
