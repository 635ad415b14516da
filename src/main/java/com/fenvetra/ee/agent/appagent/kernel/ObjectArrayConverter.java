/*
 * Finds a started service by its type in the service map given to it.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;

import java.util.Map;

/**
 * Looks the started services up by type, over the kernel's map of started services.
 */
class ObjectArrayConverter {
    private final Map<String, AgentService> services;

    ObjectArrayConverter(Map<String, AgentService> services) {
        this.services = services;
    }

    AgentService find(Class<?> type) {
        // Returns the first value that is an instance of the type, subclasses included, in the
        // map's iteration order, or null when none matches.
        for (AgentService service : services.values()) {
            if (type.isInstance(service)) {
                return service;
            }
        }
        return null;
    }
}
