/*
 * ObjectMemoryMonitor implements this to forget a run that ended, so its next start begins afresh.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

/**
 * Told when a collection sampling run has shut down.
 */
public interface MemoryMonitorCallback {

    void onShutdown();
}
