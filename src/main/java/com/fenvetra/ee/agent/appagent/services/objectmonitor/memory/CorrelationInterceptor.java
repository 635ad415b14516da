/*
 * Immutable holder of a configuration id attached to an interceptor binding; the boxed id may be
 * null if a caller passes null.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;

/**
 * Ties the binding of an instance counting interceptor to the id of the configuration of its class.
 */
public class CorrelationInterceptor implements BciConfigurable {

    private final Long configurationId;

    public CorrelationInterceptor(Long configurationId) {
        this.configurationId = configurationId;
    }
}
