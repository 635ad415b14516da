/*
 * A single registration method; what an implementation keeps per entity name, or does on a
 * repeated name, is left to that implementation.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * Knows the calls to a named entity as calls of a type, shown under a detailed type name.
 */
public interface CallTypeRegistry {

    void register(String entityName, CallType type, String detailedType);
}
