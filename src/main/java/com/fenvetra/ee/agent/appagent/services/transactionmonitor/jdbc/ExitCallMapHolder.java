/*
 * Holds up to four nested exit-call maps, each mapping a string to an inner string-keyed map of
 * SnapshotExitCall. Maps one and three are created on request, from the pooled factory in
 * ExitCallMaps when pooling is on or as plain four-entry maps otherwise, while maps two and four
 * only ever come from their setters. clearAll hands each non-null map to ExitCallMaps.clear and
 * drops the references, but only in pooling mode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.Map;

public class ExitCallMapHolder {
    Map<String, Map<String, SnapshotExitCall>> mapOne;
    Map<String, Map<String, SnapshotExitCall>> mapTwo;
    Map<String, Map<String, SnapshotExitCall>> mapThree;
    Map<String, Map<String, SnapshotExitCall>> mapFour;

    public boolean isPooling() {
        return pooling;
    }

    /**
     * Field initializers run before the constructor body, so the constructor argument is the value
     * that remains in pooling.
     */
    boolean pooling = !AgentKernel.getInstance().isPoolingDisabled();

    public ExitCallMapHolder(boolean poolable) {
        this.pooling = poolable;
    }

    /**
     * With create false this returns the current map, which may be null; with create true it
     * allocates one only if none exists, so repeat calls return the same instance until clearAll
     * or setMapOne replaces it.
     */
    public Map<String, Map<String, SnapshotExitCall>> getMapOne(boolean create) {
        if (create && null == mapOne) {
            if (pooling) {
                mapOne = ExitCallMaps.create();
                if (RuntimeFlags.stateEe != 0)
                    mapOne = CollectionUtils.create(4);
            } else
                mapOne = CollectionUtils.create(4);
        }
        return mapOne;
    }

    /**
     * The replaced map is not passed to ExitCallMaps.clear here.
     */
    public void setMapOne(Map<String, Map<String, SnapshotExitCall>> mapOne) {
        this.mapOne = mapOne;
    }

    /**
     * There is no create option, so this returns null until setMapTwo has been called.
     */
    public Map<String, Map<String, SnapshotExitCall>> getMapTwo() {
        return mapTwo;
    }

    public void setMapTwo(Map<String, Map<String, SnapshotExitCall>> mapTwo) {
        this.mapTwo = mapTwo;
    }

    /**
     * Follows the same lazy-creation rule as getMapOne.
     */
    public Map<String, Map<String, SnapshotExitCall>> getMapThree(boolean create) {
        if (create && mapThree == null)
        {
            if (pooling) {
                mapThree = ExitCallMaps.create();
                if (RuntimeFlags.stateEe != 0)
                    mapThree = CollectionUtils.create(4);
            } else
                mapThree = CollectionUtils.create(4);
        }
        return mapThree;
    }

    public void setMapThree(Map<String, Map<String, SnapshotExitCall>> mapThree) {
        this.mapThree = mapThree;
    }

    public Map<String, Map<String, SnapshotExitCall>> getMapFour() {
        return mapFour;
    }

    public void setMapFour(Map<String, Map<String, SnapshotExitCall>> mapFour) {
        this.mapFour = mapFour;
    }

    /**
     * With pooling off nothing is cleared and all four references stay, so the maps live on with
     * this holder.
     */
    public void clearAll() {
        if (pooling) {
            clearMap(mapOne);
            clearMap(mapThree);
            clearMap(mapTwo);
            clearMap(mapFour);
            // Nulling after clearing makes the next getMapOne(true) or getMapThree(true) allocate
            // a new map rather than reuse one already handed back.
            mapOne = null;
            mapThree = null;
            mapTwo = null;
            mapFour = null;
        }
    }

    /**
     * The null check is needed because maps two and four may never be set, and maps one and three
     * exist only after a create request.
     */
    private void clearMap(Map<String, Map<String, SnapshotExitCall>> map) {
        if (map != null) {
            ExitCallMaps.clear(map);
        }
    }
}
