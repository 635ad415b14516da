/*
 * Describes a cache to track: an enabled flag, an id, the cache object, and the method definitions
 * that read from and write to that cache.
 */
package com.fenvetra.ee.controller.api.dto.memory;

import com.fenvetra.ee.controller.api.dto.POJOObjectConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class CustomCacheConfiguration {
    private boolean enabled;
    private long id;
    private POJOObjectConfiguration cacheObject;
    /**
     * Both method arrays are returned by reference, so callers share them with this object.
     */
    private POJOMethodDefinition[] getFromCacheMethods;
    private POJOMethodDefinition[] setToCacheMethods;

    public boolean isEnabled() {
        return enabled;
    }

    public long getId() {
        return id;
    }

    public POJOObjectConfiguration getCacheObject() {
        return cacheObject;
    }

    public POJOMethodDefinition[] getGetFromCacheMethods() {
        return getFromCacheMethods;
    }

    public POJOMethodDefinition[] getSetToCacheMethods() {
        return setToCacheMethods;
    }

}
