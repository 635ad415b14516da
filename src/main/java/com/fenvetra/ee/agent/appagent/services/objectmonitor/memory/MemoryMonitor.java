/*
 * Runs a memory-collection session. start clamps the sample limit and builds one SampleBuffer,
 * which it hands to a CollectionFactory reporter and a CollectionChecker; it then starts an
 * MBeanManager tracker, and each component gets this monitor as a back-reference. isReady is true
 * when the monitor is inactive or when every component that exists reports complete. A session
 * ends through stop, reportStatus or shutdown, which differ in which components they close and
 * with what message. Sample batches are queued by addBatch and taken out in bulk by drainBatches
 * under the same lock.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MBeanManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryLimits;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.SampleBuffer;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionSample;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionChecker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.MemoryMonitorCallback;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoundedErrorList;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class MemoryMonitor {

    /**
     * The logger name comes from the same prepare-then-decode pair that fills STRINGS.
     */
    private static final Logger logger = Logger
            .getLogger(decode(prepare("")));

    /**
     * Set by configure from start's first argument and never above MemoryLimits.MAX_SAMPLES;
     * getCapacity returns it and the SampleBuffer receives it.
     */
    private int sampleLimit;
    private int maxArtifactsPerSnapshot;
    /**
     * Its onShutdown is called at the end of shutdown.
     */
    private final MemoryMonitorCallback monitorConfig;

    /**
     * These four fields stay null until start builds them, which is why the readiness and shutdown
     * helpers treat null as done.
     */
    private CollectionFactory       reporter;
    private CollectionChecker        checker;
    private MBeanManager          tracker;
    private SampleBuffer                                   cache;

    /**
     * Volatile so that isActive and isReady see writes made by start, stop and setActive on other
     * threads without taking the object lock.
     */
    private volatile boolean active = false;

    /**
     * Guarded by this object's lock through addBatch and drainBatches. Its constructor arguments
     * read STRINGS, which is already filled because static initialisers finish before any instance
     * is built.
     */
    private final ArrayList<ArrayList<CollectionSample>> pendingBatches = new BoundedErrorList(500,
            MemoryMonitor.STRINGS[17], MemoryMonitor.STRINGS[16]);

    /**
     * Each entry is built once at class load; the indexes are used for log text, the event subtype
     * and logger names.
     */
    private static final String[] STRINGS = {decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    public MemoryMonitor(MemoryMonitorCallback monitorConfig) {
        this.monitorConfig = monitorConfig;
    }

    public synchronized void addBatch(final ArrayList<CollectionSample> batch) {
        pendingBatches.add(batch);
    }

    /**
     * Copies every pending batch into target and empties the queue in one locked step, so a
     * concurrent addBatch cannot slip in between addAll and clear.
     */
    public synchronized void drainBatches(final ArrayList<ArrayList<CollectionSample>> target) {
        target.addAll(pendingBatches);
        pendingBatches.clear();
    }

    public SampleBuffer getCache() {
        return cache;
    }

    public CollectionFactory getReporter() {
        return reporter;
    }

    /**
     * Same test as the private isCheckerAvailable: true before a checker exists or once it has
     * completed.
     */
    public boolean isCheckerReady() {
        return checker == null || checker.isComplete();
    }

    public int getCapacity() {
        return sampleLimit;
    }

    public int getThreshold() {
        return maxArtifactsPerSnapshot;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    /**
     * Order matters: configure must run before createCache, which reads sampleLimit and
     * maxArtifactsPerSnapshot, and the cache must exist before the reporter and checker, which
     * receive it.
     */
    public void start(final int maxHeapBytesVal, final int maxArtifactsPerSnapshotVal,
                      final boolean trackingEnabled) {

        this.active = true;

        // Combines both arguments with two static settings of the collections-package
        // MemoryMonitor class; the result is both logged and published as an event.
        String message = STRINGS[12] + maxHeapBytesVal + STRINGS[14] + maxArtifactsPerSnapshotVal + STRINGS[13]
                + com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryMonitor.pollIntervalMillis + STRINGS[15]
                + com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryMonitor.maxHeapBytes;

        logger.info(message);

        postEvent(message);

        configure(maxHeapBytesVal, maxArtifactsPerSnapshotVal);

        createCache();

        createReporter(trackingEnabled);

        createChecker();

        createTracker();
    }

    /**
     * Any Throwable from a step ends the sequence silently, leaving the components after the
     * failing step as they are.
     */
    public void stop() {

        try {

            setActive(false);

            shutdownReporter();

            clearCache();

            shutdownChecker();

            shutdownTracker();

        } catch (Throwable e) {

            // ignore
        }
    }

    /**
     * Worked case: active, reporter complete and checker not complete gives true && false, so the
     * result is false. After setActive(false) the result is true whatever the components report.
     */
    public boolean isReady() {
        return !active || (isReporterReady() && isCheckerAvailable() && isTrackerReady());
    }

    /**
     * Dereferences all four components without null checks, so start must have run first. The
     * reporter, checker and tracker are each completed with the same status text.
     */
    public void reportStatus() {

        StringBuilder builder = new StringBuilder();

        builder.append(STRINGS[1]).append(MemoryStatus.flushHandle).append(STRINGS[0]);

        String msg = builder.toString();

        this.reporter.complete(msg);

        this.checker.complete(msg);

        this.cache.shutdown();

        this.tracker.complete(msg);
    }

    private boolean isReporterReady() {
        return reporter == null || reporter.isComplete();
    }

    private boolean isCheckerAvailable() {
        return checker == null || checker.isComplete();
    }

    private boolean isTrackerReady() {
        return tracker == null || tracker.isComplete();
    }

    /**
     * Each of these helpers tolerates a component that start never built.
     */
    private void clearCache() {
        if (cache != null) {
            cache.shutdown();
        }
    }

    private void shutdownReporter() {
        if (reporter != null) {
            // Passes null where reportStatus passes its status text.
            reporter.complete(null);
        }
    }

    private void shutdownChecker() {
        if (checker != null) {
            checker.complete(null);
        }
    }

    private void shutdownTracker() {
        if (tracker != null) {
            tracker.complete(null);
        }
    }

    private void configure(int maxHeapBytesVal, int maxArtifactsPerSnapshotVal) {

        // Worked case: an argument one above MAX_SAMPLES stores MAX_SAMPLES and logs a warning; an
        // argument equal to MAX_SAMPLES is kept with no warning.
        if (maxHeapBytesVal > MemoryLimits.MAX_SAMPLES) {
            this.sampleLimit = MemoryLimits.MAX_SAMPLES;
            logger.warn(STRINGS[5] + maxHeapBytesVal + STRINGS[6] + MemoryLimits.MAX_SAMPLES
                    + STRINGS[4] + STRINGS[3] + MemoryLimits.MAX_SAMPLES + STRINGS[2]);
        } else {
            this.sampleLimit = maxHeapBytesVal;
        }

        this.maxArtifactsPerSnapshot = maxArtifactsPerSnapshotVal;
    }

    private void createCache() {

        // 30 and 60 are fixed arguments; the buffer shares the agent's scheduler and gets a logger
        // of its own.
        this.cache = new SampleBuffer(30, 60, sampleLimit,
                maxArtifactsPerSnapshot, AgentConfiguration.getScheduler(),
                Logger.getLogger(STRINGS[8]));

        logger.info(STRINGS[7]);
    }

    private void createReporter(final boolean trackingEnabled) {

        this.reporter = new CollectionFactory(Logger.getLogger(STRINGS[10]), this, this.cache);

        this.reporter.start(trackingEnabled);
    }

    private void createChecker() {

        this.checker = new CollectionChecker(this.cache,
                Logger.getLogger(STRINGS[18]), this);

        this.checker.start();
    }

    private void createTracker() {

        this.tracker = new MBeanManager(Logger.getLogger(STRINGS[9]), this);

        // The tracker receives the per-snapshot limit, so configure must already have run.
        tracker.start(maxArtifactsPerSnapshot);
    }

    /**
     * Stops any unfinished collections, releases the cache and notifies the owner.
     */
    public void shutdown() {

        // Completes only components that are still running and, unlike stop, leaves the tracker as
        // it is; the owner callback fires last, after the cache is released.
        if (!isReporterReady()) {
            shutdownReporter();
        }
        if (!isCheckerAvailable()) {
            shutdownChecker();
        }

        clearCache();

        monitorConfig.onShutdown();

    }

    public void postEvent(final String summary) {
        // just send a simple message
        final AgentEventData event = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO,
                EventType.MEMORY, Collections.<String, String>emptyMap(), summary);
        event.setSubType(STRINGS[11]);
        // Published through the event service that ObjectMonitorService holds statically.
        ObjectMonitorService.getEventService().publishEvent(event);
    }

    // first step of decoding the masked string constants
    private static char[] prepare(String text) {
        // Only a one-character input gets this extra XOR with 6 before decode applies its
        // positional key.
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 6;
        }
        return chars;
    }

    // second step of decoding the masked string constants
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            int key;
            // Keys cycle every five positions: index 7 gives 7 % 5 = 2, so key 125, and index 10
            // wraps back to key 91.
            switch (index % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interned, so equal results share one canonical instance.
        return new String(chars).intern();
    }
}
