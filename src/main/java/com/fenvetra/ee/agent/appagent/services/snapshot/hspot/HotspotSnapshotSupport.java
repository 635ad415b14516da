/*
 * Guards the one-time interceptor binding with a lock, plus a volatile flag that can be read
 * without the lock.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

/**
 * Binds the hotspot interceptors once, for code that may run before the hotspot snapshot service started.
 */
public final class HotspotSnapshotSupport {

    private static volatile boolean initialized;

    private HotspotSnapshotSupport() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static synchronized void initialize() {
        if (!initialized) {
            HotspotSnapshotService.bindInterceptors();
            // The flag is set only after binding returns, so a binding that throws leaves it false
            // and a later call tries again.
            initialized = true;
        }
    }
}
