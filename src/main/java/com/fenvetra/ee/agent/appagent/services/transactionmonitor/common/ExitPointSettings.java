/*
 * Keeps three independent on/off flags for each exit point type, which the exit call interceptors
 * read: disabled, snapshot-only, and suppressed in snapshots. Each flag lives in its own
 * synchronized EnumSet, so setters and readers on different threads need no outside locking. A
 * type may carry any combination of the flags. The two node-aware checks combine these flags with
 * state carried on the TransactionNode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * How the exit call interceptors treat each exit point type: turned off, tracked in snapshots only, or left out of
 * snapshots.
 */
public class ExitPointSettings {

    /**
     * A type is in a set exactly when its flag is on. All sets start empty, so every flag starts
     * off.
     */
    private final Set<TransactionExitPointType> disabled =
            Collections.synchronizedSet(EnumSet.noneOf(TransactionExitPointType.class));
    private final Set<TransactionExitPointType> snapshotOnly =
            Collections.synchronizedSet(EnumSet.noneOf(TransactionExitPointType.class));
    private final Set<TransactionExitPointType> suppressedInSnapshot =
            Collections.synchronizedSet(EnumSet.noneOf(TransactionExitPointType.class));

    public void setDisabled(TransactionExitPointType type, boolean value) {
        set(disabled, type, value);
    }

    public void setSnapshotOnly(TransactionExitPointType type, boolean value) {
        set(snapshotOnly, type, value);
    }

    public void setSuppressedInSnapshot(TransactionExitPointType type, boolean value) {
        set(suppressedInSnapshot, type, value);
    }

    public boolean isDisabled(TransactionExitPointType type) {
        return disabled.contains(type);
    }

    /**
     * Gives the same answer as isDisabled, because excluded and disabled are one flag.
     */
    public boolean isExcluded(TransactionExitPointType type) {
        return isDisabled(type);
    }

    public boolean isSnapshotOnly(TransactionExitPointType type) {
        return snapshotOnly.contains(type);
    }

    public boolean isSuppressedInSnapshot(TransactionExitPointType type) {
        return suppressedInSnapshot.contains(type);
    }

    public boolean isSnapshotDisabled(TransactionExitPointType type) {
        return isSuppressedInSnapshot(type);
    }

    /** @return true when the call's backend is known from what the called tier sent back */
    public boolean isBackendResolved(TransactionExitPointType type, TransactionNode node) {
        // Looks only at the node, whatever the type: any exit call info on it counts as resolved.
        return node.getExitCallInfo() != null;
    }

    public boolean isDetectionEnabled(TransactionExitPointType type, TransactionNode node) {
        // Both conditions must hold, so disabling the type turns detection off even for an enabled
        // node.
        return !isDisabled(type) && node.isEnabled();
    }

    /**
     * Adding a type already present, or removing one that is absent, changes nothing, so repeated
     * calls leave the set as it was.
     */
    private static void set(Set<TransactionExitPointType> set, TransactionExitPointType type, boolean value) {
        if (value) {
            set.add(type);
        } else {
            set.remove(type);
        }
    }
}
