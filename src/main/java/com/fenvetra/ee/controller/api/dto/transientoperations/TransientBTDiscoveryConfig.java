/*
 * Wraps a raw, untyped map of discovery settings and returns it as stored.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

import java.util.Map;

public class TransientBTDiscoveryConfig {
    private Map configMap;

    public Map getConfigMap() {
        return configMap;
    }

}
