/*
 * Immutable holder built once per configured rule. The constructor derives the naming transformer
 * from the category and a one-element array holding the identifying name.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;

/**
 * The configuration of a custom memory structure attached to the rule of its method or constructor: how to name
 * the object the rule yields, the category it is reported under and the id of its configuration.
 */
public class CacheInterceptor implements BciConfigurable {

    private final ObjectDataTransformer transformer;
    private final String category;
    private final Long configurationId;
    private final CustomCacheConfiguration cacheConfiguration;

    public CacheInterceptor(String identifyingName, String category, long configurationId,
                            CustomCacheConfiguration cacheConfiguration) {
        this.transformer = new ObjectDataTransformer(category, new String[]{identifyingName});
        this.category = category;
        // Boxed from the primitive argument, so this field is never null.
        this.configurationId = configurationId;
        this.cacheConfiguration = cacheConfiguration;
    }

    public ObjectDataTransformer getTransformer() {
        return transformer;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Returns the configuration id given to the constructor, never null.
     */
    public Long getOptions() {
        return configurationId;
    }

    public CustomCacheConfiguration getCacheConfiguration() {
        return cacheConfiguration;
    }
}
