/*
 * Declares the start and end callbacks of hotspot timing. methodStart returns an int, and both
 * calls carry the shared BootHotspotData.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;

/**
 * Interceptor of the methods timed for hotspots.
 */
public interface IHotspotInterceptor {

    int methodStart(int index, int hotspotIndex, BootHotspotData data);

    void methodEnd(int classLoaderIdentityHashCode, int stringIndex, BootHotspotData data);
}
