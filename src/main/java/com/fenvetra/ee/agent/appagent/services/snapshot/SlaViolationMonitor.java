/*
 * Fixed session limits plus mutable switches. Each monitor gets one session id from
 * IdGenerator.generateId when it is constructed, and disabling it makes both percentage thresholds
 * read as zero without losing their values.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.IdGenerator;

/**
 * The diagnostic session that a business transaction's SLA violation starts: how many snapshots it takes over how
 * many minutes, and the share of slow or error requests (in percent) that counts as a violation.
 */
public class SlaViolationMonitor {

    private final int maxSamples;
    private final int durationMinutes;
    private final int slowVolumePercentageThreshold;
    private final int errorVolumePercentageThreshold;
    private final String diagSessionGuid = IdGenerator.generateId();
    /**
     * Starts enabled, so the thresholds read as configured until setEnabled(false) is called.
     */
    private boolean enabled = true;
    private boolean collectOutliersOnly;
    private int snapshotsToCollect;
    private int maxAttemptsForOutliers;

    public SlaViolationMonitor(int maxSamples, int durationMinutes, int slowVolumePercentageThreshold,
                               int errorVolumePercentageThreshold) {
        this.maxSamples = maxSamples;
        this.durationMinutes = durationMinutes;
        this.slowVolumePercentageThreshold = slowVolumePercentageThreshold;
        this.errorVolumePercentageThreshold = errorVolumePercentageThreshold;
    }

    public int getMaxSamples() {
        return maxSamples;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    // The samples are spread evenly over the session
    public long getSampleIntervalMillis() {
        // Example: 10 samples over 5 minutes give 30000 ms, and 7 samples over 1 minute give 8571
        // ms because long division drops the fraction; zero or negative samples give the whole
        // duration instead of dividing by zero.
        return maxSamples > 0 ? durationMinutes * 60000L / maxSamples : durationMinutes * 60000L;
    }

    public int getSlowVolumePercentageThreshold() {
        // Zero while disabled; setEnabled(true) brings the configured value back, because the
        // field is never overwritten.
        return enabled ? slowVolumePercentageThreshold : 0;
    }

    public int getErrorVolumePercentageThreshold() {
        return enabled ? errorVolumePercentageThreshold : 0;
    }

    public String getDiagSessionGuid() {
        return diagSessionGuid;
    }

    // Whether the session collects outliers only
    public boolean getSessionType() {
        return collectOutliersOnly;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCollectOutliersOnly(boolean collectOutliersOnly) {
        this.collectOutliersOnly = collectOutliersOnly;
    }

    public void setSnapshotsToCollect(int snapshotsToCollect) {
        this.snapshotsToCollect = snapshotsToCollect;
    }

    public void setMaxAttemptsForOutliers(int maxAttemptsForOutliers) {
        this.maxAttemptsForOutliers = maxAttemptsForOutliers;
    }
}
