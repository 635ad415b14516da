/*
 * Holds one flag for the MongoDB exit point. initialize always sets it to false, whatever the
 * config manager holds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

/**
 * The settings of the MongoDB exit point: whether the document of every command is captured, or only of the
 * commands other than the one the start interceptor leaves out by default.
 */
public class MongoDBConfiguration {

    /**
     * Volatile, so a value written by initialize is seen by threads that later call isCaptureAll.
     */
    private volatile boolean captureAll;

    // The agent's configuration names this setting by a name that is not known to this code, so it stays off.
    void initialize(IConfigManager configManager) {
        captureAll = false;
    }

    boolean isCaptureAll() {
        return captureAll;
    }
}
