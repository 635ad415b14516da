/*
 * Holds a timestamp and an array of CustomCacheConfiguration values, read through getters; nothing
 * here assigns them.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;

public class CacheConfigurationInfo {
    private long timestamp;
    private CustomCacheConfiguration[] customCacheConfigs;

    public long getTimestamp() {
        return timestamp;
    }

    public CustomCacheConfiguration[] getCustomCacheConfigs() {
        return customCacheConfigs;
    }

}
