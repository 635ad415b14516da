/*
 * A holder that cannot be instantiated; it only carries the METRIC enum.
 */
package com.appdynamics.ee.agent.proxy;

/**
 * Names the points of the proxy's message handling that the health monitor times.
 */
public final class ProxyHealthDataHolder {
    /**
     * The order of the constants defines their ordinals, so reordering them changes any value
     * stored by ordinal.
     */
    public enum METRIC {
        BTDETAILS1, BTDETAILS2, BTDETAILS3, BTDETAILS4,
        BTINFOREQUEST2, BTINFOREQUEST3, BTINFOREQUEST4, BTINFOREQUEST5,
        ERRORS
    }

    private ProxyHealthDataHolder() {
    }
}
