package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;

import java.util.List;
import java.util.Map;

public interface MetricProvider {

    void storeMetrics(List<RawMetricIdentifier> ids, AgentType agentType);

    List<RawMetricIdentifier> getMetricIdentifiers();

    Map<String, String> getMetricProperties();
}
