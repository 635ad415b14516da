/*
 * Keeps the most recent non-null configuration change in a static volatile field; the session
 * argument is not stored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;

/** Records the configuration change last applied through an instrumentation session of the transaction monitor. */
final class StoreRecord {

    private static volatile ConfigChange lastChange;

    private StoreRecord() {
    }

    static void storeConfig(ConfigChange change, InstrumentationSession session) {
        // A null change leaves the previously stored change in place.
        if (change != null) {
            lastChange = change;
        }
    }
}
