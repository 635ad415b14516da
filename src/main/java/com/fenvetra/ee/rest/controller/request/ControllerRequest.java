package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ControllerRequest {

    MetricBatch execute();

    void setNodeId(String nodeId);

    void addMetrics(List<RawMetricIdentifier> metrics, AgentType agentType);

    Map<String, String> getHeaders();

    boolean isActive();

    Set<String> getMetricNames();

    int getCount();
}
