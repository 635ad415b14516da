/*
 * Lets transaction monitors map named entities to call types. register, registerCallType and
 * registerPath are default aliases of registerExitCallDetail, so an implementation needs only that
 * one method.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * What the transaction monitors ask of the snapshot service while they set up their interceptors: to know the
 * calls to a named entity (a class, a driver, a servlet path) as calls of a type, shown under a detailed type name.
 */
public interface SnapshotService2 extends CallTypeRegistry {

    void registerExitCallDetail(String entityName, CallType type, String detailedType);

    default void registerCallType(String entityName, CallType type, String detailedType) {
        registerExitCallDetail(entityName, type, detailedType);
    }

    default void registerPath(String path, CallType type, String detailedType) {
        // A path is passed on as the entity name, so it is registered exactly like any other
        // entity name.
        registerExitCallDetail(path, type, detailedType);
    }

    default void register(String entityName, CallType type, String detailedType) {
        registerExitCallDetail(entityName, type, detailedType);
    }
}
