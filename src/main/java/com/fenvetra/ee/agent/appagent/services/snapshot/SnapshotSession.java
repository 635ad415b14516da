/*
 * Tracks sampling for one diagnostic session. hasRemainingSnapshots asks whether a snapshot may be
 * taken, recordSnapshot counts one and closes the window, and a periodic update reopens the window
 * once the sample interval has passed. Limits are set through setters after construction, so a
 * session whose maxSamples is still zero allows no snapshots.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.AgentIdentity;

/**
 * One diagnostic session of a business transaction: it takes at most one snapshot per sample interval, up to its
 * maximum number of samples, until its duration has passed.
 */
public class SnapshotSession {

    private final BusinessTransaction2 businessTransaction;
    private final String diagSessionGuid;
    /**
     * Captured when the session object is built.
     */
    private final long startTime = AgentIdentity.currentTimeMillis();
    private SnapshotPolicy policy;
    private String violationType;
    private String policyScheduleDetail;
    private boolean outliersOnly;
    private long durationMillis;
    private int maxSamples;
    private long sampleIntervalMillis;
    /**
     * Volatile so that a thread checking hasRemainingSnapshots sees the writes made by
     * recordSnapshot and update.
     */
    private volatile int sampleCount;
    private volatile long lastSampleTime;
    /**
     * Starts true, so the first snapshot needs no update call.
     */
    private volatile boolean sampleDue = true;

    public SnapshotSession(SnapshotPolicy policy, BusinessTransaction2 businessTransaction, String diagSessionGuid,
                           String policyScheduleDetail) {
        this.policy = policy;
        this.businessTransaction = businessTransaction;
        this.diagSessionGuid = diagSessionGuid;
        this.policyScheduleDetail = policyScheduleDetail;
    }

    public boolean hasRemainingSnapshots() {
        // Both conditions must hold: with maxSamples 3 and sampleCount 3 it returns false even
        // when a sample is due.
        return sampleDue && sampleCount < maxSamples;
    }

    /**
     * Synchronized because sampleCount++ is a read and a write that volatile alone does not make
     * atomic.
     */
    public synchronized void recordSnapshot() {
        sampleCount++;
        lastSampleTime = AgentIdentity.currentTimeMillis();
        sampleDue = false;
    }

    // Called periodically: lets the next snapshot be taken once a sample interval has passed since the last one
    public void update() {
        // lastSampleTime starts at 0, so before any snapshot the difference is the current time
        // and the window reopens. Example: with an interval of 10000 and the last sample at 50000,
        // an update at 58000 leaves it closed and one at 60000 opens it.
        if (AgentIdentity.currentTimeMillis() - lastSampleTime >= sampleIntervalMillis) {
            sampleDue = true;
        }
    }

    public String getDescription() {
        // Describes the session by its violation type, which stays null until setViolationType is
        // called.
        return violationType;
    }

    public String getSnapshotId() {
        // The snapshot id is the diagnostic session GUID, the same value getDiagSessionGuid
        // returns.
        return diagSessionGuid;
    }

    public String getDiagSessionGuid() {
        return diagSessionGuid;
    }

    public BusinessTransaction2 getBusinessTransaction() {
        return businessTransaction;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public int getMaxSamples() {
        return maxSamples;
    }

    public void setMaxSamples(int maxSamples) {
        this.maxSamples = maxSamples;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public void setSampleIntervalMillis(long sampleIntervalMillis) {
        this.sampleIntervalMillis = sampleIntervalMillis;
    }

    public SnapshotPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(SnapshotPolicy policy) {
        this.policy = policy;
    }

    public void setViolationType(String violationType) {
        this.violationType = violationType;
    }

    public void setSessionType(boolean outliersOnly) {
        this.outliersOnly = outliersOnly;
    }

    public void setPolicyScheduleDetail(String policyScheduleDetail) {
        this.policyScheduleDetail = policyScheduleDetail;
    }
}
