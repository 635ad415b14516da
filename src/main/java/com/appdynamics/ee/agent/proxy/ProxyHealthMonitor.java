/*
 * Collects per-thread call counts and elapsed nanoseconds for each ProxyHealthDataHolder.METRIC,
 * and turns them into text reports. Recording methods write only to the calling thread's holder
 * from threadLocalState, and do nothing unless the DEBUG property is set and enabled is true.
 * snapshot sums the holders in threadStates into one MetricSummary per metric ordinal.
 * diffSnapshots subtracts the stored previous snapshot from it, and buildReport prints averages.
 * When DEBUG is set, the static initializer schedules MetricsReporter to run this sequence at a
 * fixed rate.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ProxyHealthMonitor {

    static final Logger LOGGER = Logger.getLogger(decodeString(toXorChars("")));
    /**
     * DEBUG depends only on whether the system property is present, not on its value, and it is
     * read once when the class loads.
     */
    public static final boolean DEBUG = System.getProperty(decodeString(toXorChars(""))) != null;
    private static final int DEFAULT_INTERVAL_SECONDS = 600;
    private static final Vector<ThreadMetricsHolder> threadStates;
    /**
     * Cleared while snapshots and diffs are built, so that counters are not updated while they are
     * being read. It is volatile because recording threads read it without taking the lock.
     */
    private static volatile boolean enabled;
    /**
     * The snapshot that the last diffSnapshots call returned its delta against. It is null until
     * the first diff and again after reset.
     */
    private static Map<Integer, MetricSummary> previous;
    static ThreadLocal<ThreadMetricsHolder> threadLocalState;

    public static synchronized void setEnabled(boolean enable) {
        ProxyHealthMonitor.enabled = enable;
    }

    public static void markStart() {
        if (!DEBUG) return;

        if (!enabled) return;

        try {
            ThreadMetricsHolder metrics = threadLocalState.get();
            // The start time sits in a per-thread cache, so markStart and recordEnd must run as a
            // pair on the same thread. A second markStart before recordEnd overwrites the first
            // one.
            metrics.cache.startTime = System.nanoTime();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

    }

    public static void recordEnd(ProxyHealthDataHolder.METRIC metric) {
        if (!DEBUG) return;
        if (!enabled) return;

        try {
            ThreadMetricsHolder metrics = threadLocalState.get();
            metrics.elapsedTimes[metric.ordinal()].add(System.nanoTime() - metrics.cache.startTime);
            metrics.callCounts[metric.ordinal()].increment();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

    }

    /**
     * Unlike recordEnd, this method takes the start time from the caller and does not read the
     * value saved by markStart.
     */
    public static void recordElapsed(ProxyHealthDataHolder.METRIC metric, long start) {
        if (!DEBUG) return;
        if (!enabled) return;

        try {
            ThreadMetricsHolder metrics = threadLocalState.get();
            metrics.elapsedTimes[metric.ordinal()].add(System.nanoTime() - start);
            metrics.callCounts[metric.ordinal()].increment();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    public static void reset() {
        setEnabled(false);
        previous = null;
        threadStates.clear();
        setEnabled(true);
    }

    public static Map<Integer, MetricSummary> snapshot() {
        setEnabled(false);
        try {
            try {
                // Recording threads check enabled without locking, so this pause gives updates
                // that passed the check before it was cleared time to finish before the counters
                // are read.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace(System.out);
            }
            Map<Integer, MetricSummary> result = new HashMap();
            for (ThreadMetricsHolder holder : threadStates) {
                for (int metricOrdinal = 0; metricOrdinal < ProxyHealthDataHolder.METRIC.values().length; metricOrdinal++) {
                    // Metrics with no calls on this holder are skipped, so a metric appears in the
                    // result only if at least one thread recorded it.
                    if (holder.callCounts[metricOrdinal].value != 0L) {
                        MetricSummary summary = result.get(metricOrdinal);
                        if (summary == null) {
                            summary = new MetricSummary();
                            summary.metricOrdinal = metricOrdinal;
                            result.put(metricOrdinal, summary);
                        }
                        summary.totalTime += holder.elapsedTimes[metricOrdinal].value;
                        summary.count += holder.callCounts[metricOrdinal].value;
                    }
                }
            }
            return result;
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
            // On failure the caller gets null. diffSnapshots then fails on it and also returns
            // null, and buildReport turns null into an empty report.
            return null;
        } finally {
            setEnabled(true);
        }
    }

    private static StringBuilder buildReport(Map<Integer, MetricSummary> data) {
        StringBuilder buffer = new StringBuilder();
        if (data != null) {
            ProxyHealthDataHolder.METRIC[] metrics = ProxyHealthDataHolder.METRIC.values();
            for (MetricSummary metricRecord : data.values()) {
                // Totals are in nanoseconds, so the average is in microseconds. For example,
                // 3,000,000 ns over 3 calls gives 1000.0. A count of zero or less, which a delta
                // can produce, prints 0.0 instead of dividing.
                double avgTime = (metricRecord.count > 0L) ? metricRecord.totalTime * 1.0D / metricRecord.count / 1000.0D : 0.0D;
                // Writes one line per metric in HashMap iteration order, which follows no fixed
                // sort.
                buffer.append(strings[2] + metrics[metricRecord.metricOrdinal].name() + strings[0] + avgTime + strings[1] + metricRecord.count + "\n");
            }
        }
        return buffer;
    }

    public static Map<Integer, MetricSummary> diffSnapshots(Map<Integer, MetricSummary> snapshot) {
        setEnabled(false);
        try {
            Map diff = new HashMap();
            for (Integer metricOrdinalKey : snapshot.keySet()) {
                MetricSummary currRecord = snapshot.get(metricOrdinalKey);
                // On the first call the snapshot becomes the baseline and is returned whole, so
                // the first delta equals the cumulative totals. An empty snapshot skips the loop
                // and sets the baseline below.
                if (previous == null) {
                    previous = snapshot;
                    return snapshot;
                }
                MetricSummary prevRecord = previous.get(metricOrdinalKey);
                // A metric that was absent last time is reported with its full cumulative values.
                // Metrics that were present last time but are now missing are dropped from the
                // diff.
                if (prevRecord == null) {
                    System.out.println(strings[3]);
                    diff.put(metricOrdinalKey, currRecord);
                }
                else {
                    MetricSummary diffRecord = new MetricSummary();
                    // For example, previous count 10 with 5000 ns and current count 15 with 8000
                    // ns give a delta of 5 calls and 3000 ns.
                    diffRecord.count = (currRecord.count - prevRecord.count);
                    diffRecord.totalTime = (currRecord.totalTime - prevRecord.totalTime);
                    diffRecord.metricOrdinal = currRecord.metricOrdinal;
                    diff.put(metricOrdinalKey, diffRecord);
                }
            }
            previous = snapshot;
            return diff;
        } catch (Exception e) {
            e.printStackTrace(System.out);
        } finally {
            setEnabled(true);
        }
        return null;
    }

    static Vector getThreadStates() {
        return threadStates;
    }

    static StringBuilder formatReport(Map<Integer, MetricSummary> data) {
        return buildReport(data);
    }

    static {
        threadStates = new Vector();

        enabled = true;
        previous = null;
        // Periodic reporting is only scheduled when debug reporting is switched on.
        if (DEBUG) {
            String timeOverride = System.getProperty(decodeString(toXorChars("")));
            // Stays 600 if the property is missing, and also if parsing fails, because
            // Integer.parseInt throws before the assignment happens.
            int interval = 600;
            try {
                if (timeOverride != null)
                    interval = Integer.parseInt(timeOverride);
                else
                    LOGGER.error(decodeString(toXorChars("")));
            } catch (Exception ie) {
                LOGGER.error(decodeString(toXorChars("")));
            }
            MetricsReporter report = new MetricsReporter();
            // The first report runs one full interval after class loading, and the next ones run
            // every interval seconds.
            AgentConfiguration.getScheduler().scheduleAtFixedRate(report, interval, interval, AgentTimeUnit.SECONDS);
        }

        threadLocalState = new ThreadMetricsInitializer();
    }

    // Prepares an obfuscated literal for decoding.
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // Only one-character inputs get this extra XOR with 0x11 before decodeString applies
            // its rolling key.
            chars[0] ^= 0x11;
        }
        return chars;
    }

    // XOR-decodes an obfuscated literal with a five-value rolling key.
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String[] strings = new String[] { decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")) };
}
