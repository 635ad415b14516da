/*
 * Agent-side owner of a thread's hotspot data, which starts transactions, updates hotspot stats
 * and supplies the trim threshold.
 */
package com.fenvetra.ee.agent.appagent.boot.hotspot;

/**
 * The agent-side owner of a thread's hotspot data.
 */
public interface INonBootHotspotData {

    void startTransaction(long btId, String name, long startTime, boolean tolerateMismatches, boolean tolerateErrors,
                          boolean tolerateTimeouts, boolean collectCPU);

    void updateHotspotStats();

    /**
     * BootHotspotData reads this once, when it is built.
     */
    int getTrimThreshold();
}
