/*
 * Serves as a ControllerRequest that contacts nothing. execute returns a fresh EmptyHttpResponse,
 * added metrics and node IDs are dropped, and the object reports itself inactive, with a count of
 * zero and no metric names. Only getHeaders returns content: a single header built from the two
 * static strings.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A no-op implementation of ControllerRequest.
 */
class NoOpMetricsConfig implements ControllerRequest {
    /**
     * getHeaders uses index 0 as the header name and index 1 as its value.
     */
    private static final String[] defaultHeaders = new String[]{decodeString(""), decodeString("")};

    @Override
    public MetricBatch execute() {
        return new EmptyHttpResponse();
    }

    @Override
    public void setNodeId(String nodeId) {
    }

    @Override
    public void addMetrics(List<RawMetricIdentifier> list, AgentType agentType) {
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call, so a caller that adds headers does not change what
        // other callers receive.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(defaultHeaders[0], defaultHeaders[1]);
        return map;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public Set<String> getMetricNames() {
        return new HashSet<String>();
    }

    @Override
    public int getCount() {
        return 0;
    }

    public String getName() {
        return null;
    }

    public long getTimestamp() {
        return 0L;
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decodeString(String encoded) {
        // Uses the same position-keyed XOR as the sibling classes, with its own five keys, cycling
        // by index mod 5, and interns the result.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
