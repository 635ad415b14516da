/*
 * Two type checks on a map's own class; a null map is never disposable.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.collections.ClearableMap;

import java.util.Map;

/**
 * Tells whether a map of exit calls kept for the transaction stats may be disposed of: only a clearable map is.
 */
public final class SnapshotCacheHelper {

    private SnapshotCacheHelper() {
    }

    public static boolean canDispose(Map<?, ?> map) {
        return map instanceof ClearableMap;
    }

    public static boolean canDisposeNested(Map<?, ? extends Map<?, ?>> map) {
        // Only the outer map is tested; the types of the inner maps are not looked at.
        return map instanceof ClearableMap;
    }
}
