/*
 * Creates and empties the pooled exit-call maps used by ExitCallMapHolder; create asks
 * CacheMapUtil for a four-entry map, and clear empties the inner maps before the outer one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.CacheMapUtil;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.collections.ClearableMap;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.Map;

public class ExitCallMaps {
    /**
     * Every map passed in, inner and outer, is cast to ClearableMap, so it must be one
     * CacheMapUtil can clear; inner maps go first because clearing the outer map would lose the
     * way to reach them.
     */
    static void clear(Map<String, Map<String, SnapshotExitCall>> map) {
        int state = RuntimeFlags.stateEe;
        for (Map<String, SnapshotExitCall> inner : map.values()) {
            CacheMapUtil.clear((ClearableMap) inner);

            if (state != 0)
                break;
        }
        CacheMapUtil.clear((ClearableMap) map);
    }

    static Map<String, Map<String, SnapshotExitCall>> create() {
        return CacheMapUtil.create(4);
    }
}
