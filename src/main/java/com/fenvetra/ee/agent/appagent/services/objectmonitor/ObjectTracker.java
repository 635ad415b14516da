/*
 * Lookups by numeric id, by object or by name, plus registration of an object under a frame id and
 * diagnostic type. MethodMemoryInterceptor hands a structure on to the memory tracker only when
 * trackObjectData returns true.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryCacheEntry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemorySnapshot;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

/**
 * The tracked objects and collections the object monitor operations look up.
 */
public interface ObjectTracker {

    MemorySnapshot getInfoById(long id);

    MemoryCacheEntry getSnapshotById(long id);

    boolean hasObjects(long id);

    Long getEntryId(Object obj);

    Long getIdByName(String key);

    boolean trackObjectData(Object object, int frameId, ApplicationDiagnosticDataType diagnosticType);
}
