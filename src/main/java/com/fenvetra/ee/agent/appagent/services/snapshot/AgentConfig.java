/*
 * An immutable pair of integer limits, fixed by the constructor and read through two getters; no
 * range or sign check is made, so zero or negative values are kept as given.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The limits a window of request statistics is judged by: the average latency and the number of errors above
 * which the window counts as a violation.
 */
public class AgentConfig {

    private final int latencyThreshold;
    private final int errorThreshold;

    public AgentConfig(int latencyThreshold, int errorThreshold) {
        this.latencyThreshold = latencyThreshold;
        this.errorThreshold = errorThreshold;
    }

    public int getLatencyThreshold() {
        return latencyThreshold;
    }

    public int getErrorThreshold() {
        return errorThreshold;
    }
}
