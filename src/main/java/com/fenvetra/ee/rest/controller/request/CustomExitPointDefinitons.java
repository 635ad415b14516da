/*
 * Holds a timestamp, a collection of CustomExitPointDefinition values and an untyped
 * backendConfigs object, exposed by getters only; nothing here assigns them, so they stay null or
 * zero unless filled from outside.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import java.util.Collection;

public class CustomExitPointDefinitons {
    private long timestamp;
    private Collection<CustomExitPointDefinition> definitions;
    private Object backendConfigs;

    public long getTimestamp() {
        return timestamp;
    }

    public Collection<CustomExitPointDefinition> getDefinitions() {
        return definitions;
    }

    public Object getBackendConfigs() {
        return backendConfigs;
    }

}
