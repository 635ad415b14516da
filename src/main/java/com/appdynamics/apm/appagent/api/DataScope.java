/*
 * Holds a single constant, SNAPSHOTS, the only value that can go into addSnapshotData's scope set.
 */
package com.appdynamics.apm.appagent.api;

/**
 * Where data added to a transaction is kept.
 */
public enum DataScope {
    SNAPSHOTS
}
