/*
 * Carries the configuration snapshot the proxy's message handlers read: the information points by
 * id, and the time of the configuration change it was built after.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.util.SqlCache;

/**
 * The proxy's current configuration as the message handlers read it: the information points by id and the
 * time of the configuration change it was built after.
 */
public final class TransactionContinuationInterceptor {
    private final SqlCache infoPoints;
    private final long timestamp;

    /**
     * Package-private, so only the proxy package builds a snapshot; both fields are final, so a
     * snapshot never changes after it is built.
     */
    TransactionContinuationInterceptor(SqlCache infoPoints, long timestamp) {
        this.infoPoints = infoPoints;
        this.timestamp = timestamp;
    }

    public SqlCache getInfoPoints() {
        return infoPoints;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
