/*
 * Carries one request's snapshot verdict from a policy to the code that starts the snapshot. Apart
 * from the policy, which may be filled in afterwards, every field is fixed at construction.
 * Several getters are aliases over the same fields, so callers written against different names see
 * identical values.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

/**
 * What a snapshot policy decided for one request: whether to take a snapshot, why (the session info handed to the
 * new snapshot), under which policy, and the diagnostic session or threshold tracker that governs its capture.
 * A decision without a policy takes the policy of the handler that made it.
 */
public class SnapshotDecision {

    /**
     * A single no-snapshot instance with no reason; the three names below are the same object, so
     * an == check against any one of them matches all four.
     */
    public static final SnapshotDecision NONE = new SnapshotDecision(false, null);
    public static final SnapshotDecision NO_SNAPSHOT = NONE;
    public static final SnapshotDecision SKIP = NONE;
    public static final SnapshotDecision DEFAULT = NONE;

    private final boolean snapshot;
    private final String sessionInfo;
    private SnapshotPolicy policy;
    private final Object captureSettings;
    private final SnapshotSession session;
    private final String sessionName;

    public SnapshotDecision(boolean snapshot, String sessionInfo) {
        // Plain decisions have no policy, capture settings, session or session name, so isExtended
        // is false and getDuration is 0.
        this(snapshot, sessionInfo, null, null, null, null);
    }

    public SnapshotDecision(boolean snapshot, String sessionInfo, String sessionName) {
        this(snapshot, sessionInfo, null, null, null, sessionName);
    }

    /**
     * The tracker becomes the capture settings only; with no session, the decision is not
     * extended.
     */
    public SnapshotDecision(boolean snapshot, String sessionInfo, ThresholdTracker tracker) {
        this(snapshot, sessionInfo, null, tracker, null, null);
    }

    public SnapshotDecision(boolean snapshot, String sessionInfo, SnapshotPolicy policy, SnapshotSession session, String sessionName) {
        // The session serves both as the capture settings and as the session that sets the
        // duration.
        this(snapshot, sessionInfo, policy, session, session, sessionName);
    }

    private SnapshotDecision(boolean snapshot, String sessionInfo, SnapshotPolicy policy, Object captureSettings,
                             SnapshotSession session, String sessionName) {
        this.snapshot = snapshot;
        this.sessionInfo = sessionInfo;
        this.policy = policy;
        this.captureSettings = captureSettings;
        this.session = session;
        this.sessionName = sessionName;
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    /**
     * Same flag as isSnapshot and isEnabled.
     */
    public boolean shouldSnapshot() {
        return snapshot;
    }

    public boolean isEnabled() {
        return snapshot;
    }

    public SnapshotPolicy getPolicy() {
        return policy;
    }

    public SnapshotPolicy getPolicyType() {
        return policy;
    }

    public void setPolicy(SnapshotPolicy policy) {
        this.policy = policy;
    }

    public String getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Returns the session info, the same value as getSessionInfo.
     */
    public String getMode() {
        return sessionInfo;
    }

    // Named for diagnostic sessions only
    public String getSessionName() {
        return sessionName;
    }

    public String getPolicyName() {
        return sessionName;
    }

    public Object getCaptureSettings() {
        return captureSettings;
    }

    // A snapshot taken for a diagnostic session runs for the session's whole duration
    public boolean isExtended() {
        return session != null;
    }

    public int getDuration() {
        // Example: a session of 300000 ms gives 300000; without a session it gives 0.
        return session != null ? (int) session.getDurationMillis() : 0;
    }
}
