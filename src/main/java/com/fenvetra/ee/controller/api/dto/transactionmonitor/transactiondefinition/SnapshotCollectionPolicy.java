/*
 * Read-only policy for collecting snapshots, grouped into three triggers. The first is SLA
 * violation, with a flag for warning-level violations, a snapshot count and a duration in minutes.
 * The second is automatic slow and error volume percentage thresholds, and the third is every
 * nthOccurance. A further pair limits collection to outliers on violation, with a maximum number
 * of attempts. Nothing here checks the values, so a count, duration or percentage may be zero,
 * negative or above 100.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class SnapshotCollectionPolicy {
    private boolean collectSnapshotOnSLAViolationEnabled;
    private boolean onWarningThresholdViolation;
    private int numberOfSnapshotsToCollectOnSLAViolation;
    private int onSLAViolationSnapshotCollectionDurationInMinutes;
    /**
     * Held as an int, so a fractional percentage cannot be expressed.
     */
    private int automaticSlowVolumePercentageThreshold;
    private int automaticErrorVolumePercentageThreshold;
    private boolean occuranceSnapshotCollectionEnabled;
    private int nthOccurance;
    private boolean collectOutliersOnlyOnSLAViolation;
    private int maxAttemptsForOutliersOnSLAViolation;

    public boolean isCollectSnapshotOnSLAViolationEnabled() {
        return collectSnapshotOnSLAViolationEnabled;
    }

    public boolean isOnWarningThresholdViolation() {
        return onWarningThresholdViolation;
    }

    public int getNumberOfSnapshotsToCollectOnSLAViolation() {
        return numberOfSnapshotsToCollectOnSLAViolation;
    }

    public int getOnSLAViolationSnapshotCollectionDurationInMinutes() {
        return onSLAViolationSnapshotCollectionDurationInMinutes;
    }

    public int getAutomaticSlowVolumePercentageThreshold() {
        return automaticSlowVolumePercentageThreshold;
    }

    public int getAutomaticErrorVolumePercentageThreshold() {
        return automaticErrorVolumePercentageThreshold;
    }

    public boolean isOccuranceSnapshotCollectionEnabled() {
        return occuranceSnapshotCollectionEnabled;
    }

    public int getNthOccurance() {
        return nthOccurance;
    }

    public boolean isCollectOutliersOnlyOnSLAViolation() {
        return collectOutliersOnlyOnSLAViolation;
    }

    public int getMaxAttemptsForOutliersOnSLAViolation() {
        return maxAttemptsForOutliersOnSLAViolation;
    }

}
