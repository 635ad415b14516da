/*
 * Process-wide static settings. Volatile makes each write visible to every thread, but nothing
 * here ties one field to another, so intervalSeconds and intervalMillis (120 and 120000 at start)
 * change only as each is set.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Snapshot settings shared by the snapshot service and the exit call interceptors; the snapshot service sets them
 * from its configuration.
 */
public final class SnapshotConfig2 {

    // Sampling interval of the call stacks in milliseconds; 10 leaves the call stack filter's own interval
    public static volatile int exitCallTime = 10;
    public static volatile int exitCallWindow = 100;
    public static volatile int exitCallLimit = Integer.MAX_VALUE;
    public static volatile int asyncCall = 100;
    public static volatile int asyncThreshold = 100;
    public static volatile int asyncMax = 100;
    public static volatile boolean callStackEnabled = true;
    /**
     * ChannelSnapshotPolicy reads this once when it is built, so a change reaches only policies
     * built afterwards.
     */
    public static volatile int intervalSeconds = 120;
    public static volatile int intervalMillis = 120000;
    public static volatile boolean verboseLogging;
    // Exit calls at least this long (milliseconds) are kept in a slow-only snapshot, and in the statistics
    public static volatile int slowCallThresholdMs = 10;
    public static volatile int exitCallThresholdMs = 10;
    public static volatile int dbExitCallThresholdMs = 10;
    // A timed policy changed less than this many milliseconds ago takes no snapshot yet
    public static volatile long gracePeriod = 60000L;

    /**
     * The private constructor means only the static fields are used.
     */
    private SnapshotConfig2() {
    }
}
