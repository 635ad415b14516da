/*
 * Gathers snapshot statistics for a management bean. Other code calls the increment and decrement
 * methods as snapshots start, complete and take call-stack samples. Several getters just pass on
 * values from SnapshotService. Per-transaction and per-policy completion counts are collected only
 * while detailMode is on, in maps that are created on first use. The string reports show those
 * maps only in detail mode. resetCounts zeroes the completed and sample tallies and empties both
 * maps, but leaves the running-snapshot counter alone.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.AbstractMBeanProvider;
import com.fenvetra.ee.agent.util.BatchEntry;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

class SnapshotInfoProvider extends AbstractMBeanProvider implements SnapshotInfoProviderMBean, DetailProvider {
    private final SnapshotService snapshotService;
    private final AtomicCounter numberCurrentSnapshots = new BoundedCounter();
    private volatile int numberCompletedSnapshots;
    private volatile int droppedSnapshotCallstackSamples;
    private volatile int callstackSamplesTaken;
    /**
     * Stays null until a snapshot completes while detail mode is on, and is created lazily in
     * incrementCompletedShapshots.
     */
    private volatile ConcurrentMap<String, BatchEntry> snapshotCountsByTransaction;
    private volatile ConcurrentMap<String, BatchEntry> snapshotCountsByPolicy;
    private volatile boolean detailMode;

    // Encoded string constants, decoded when the class is loaded
    private static final String[] MESSAGES = {decode(""), decode(""), decode(""), decode("")};

    SnapshotInfoProvider(SnapshotService snapshotService, Logger logger) {
        super(logger);
        this.snapshotService = snapshotService;
    }

    protected String getMBeanTypeName() {
        // MESSAGES[2] is the MBean type name. Index 3 is the reply when no map exists, index 0 is
        // the reply when detail mode is off, and index 1 formats one name with its count.
        return MESSAGES[2];
    }

    public void setDetailMode(boolean detailMode) {
        this.detailMode = detailMode;
        // Turning detail mode off empties only the per-transaction map, so per-policy counts
        // remain until resetCounts runs.
        if (!detailMode && snapshotCountsByTransaction != null) {
            snapshotCountsByTransaction.clear();
        }

    }

    public boolean isDetailMode() {
        return detailMode;
    }

    public boolean isShowRawSQL() {
        return snapshotService.isActive();
    }

    /**
     * The getters from here to isShouldOptimizeCustomActivityHandOffCallForSampling return, in
     * order, the snapshot count, pending count, maximum snapshots and running state of
     * SnapshotService, whatever their names say.
     */
    public int getMinDurationForJDBCCallSample() {
        return snapshotService.getSnapshotCount();
    }

    public int getMinDurationForJDBCResultSetIterationSample() {
        return snapshotService.getPendingCount();
    }

    public int getMinDurationForCustomActivityHandOffCallSample() {
        return snapshotService.getMaxSnapshots();
    }

    public boolean isShouldOptimizeCustomActivityHandOffCallForSampling() {
        return snapshotService.isRunning();
    }

    public void incrementNumberOfCurrentSnapshots() {
        numberCurrentSnapshots.increment();
    }

    public void decrementNumberOfCurrentSnapshots() {
        numberCurrentSnapshots.decrement();
    }

    public void incrementCompletedShapshots(String transactionName, String policyName) {
        numberCompletedSnapshots++;
        if (detailMode) {
            // The map is created with double-checked locking on this object. Because the field is
            // volatile, other threads see the fully built map.
            if (snapshotCountsByTransaction == null) {
                synchronized (this) {
                    if (snapshotCountsByTransaction == null) {
                        snapshotCountsByTransaction = new ConcurrentKeyedMap<String, BatchEntry>();
                    }
                }
            }
            incrementCountInMap(snapshotCountsByTransaction, transactionName);

            // A completion is always counted under its transaction name, but under a policy only
            // when the policy name is non-empty.
            if (!StringUtils.isEmpty(policyName)) {
                if (snapshotCountsByPolicy == null) {
                    synchronized (this) {
                        if (snapshotCountsByPolicy == null) {
                            snapshotCountsByPolicy = new ConcurrentKeyedMap<String, BatchEntry>();
                        }
                    }
                }

                incrementCountInMap(snapshotCountsByPolicy, policyName);
            }
        }
    }

    private void incrementCountInMap(ConcurrentMap<String, BatchEntry> map, String objectName) {
        BatchEntry count = map.get(objectName);
        if (count == null) {
            count = new BatchEntry(0);
            // If two threads miss on the same name, putIfAbsent keeps one entry and both increment
            // it. For example, two concurrent first completions for a name end with a count of 2,
            // not 1.
            BatchEntry alreadyCount = map.putIfAbsent(objectName, count);
            count = alreadyCount != null ? alreadyCount : count;
        }

        count.increment();
    }

    public int getNumberOfShapshotsCurrentlyRunning() {
        return numberCurrentSnapshots.get();
    }

    public int getNumberOfSnapshotsCompleted() {
        return numberCompletedSnapshots;
    }

    public int getNumberOfDroppedCallstackSamples() {
        return droppedSnapshotCallstackSamples;
    }

    public int getNumberOfCallstackSamplesTaken() {
        return callstackSamplesTaken;
    }

    public void incrementDroppedCallstackSamples() {
        droppedSnapshotCallstackSamples++;
    }

    public void incrementCallstackSamplesTaken() {
        callstackSamplesTaken++;
    }

    public void resetCounts() {
        // numberCurrentSnapshots is left out on purpose, because it tracks snapshots still running
        // rather than a tally.
        droppedSnapshotCallstackSamples = 0;
        callstackSamplesTaken = 0;
        numberCompletedSnapshots = 0;
        if (snapshotCountsByTransaction != null) {
            snapshotCountsByTransaction.clear();
        }

        if (snapshotCountsByPolicy != null) {
            snapshotCountsByPolicy.clear();
        }
    }

    public String getNumberOfSnapshotsCompletedByTransaction() {
        if(snapshotCountsByTransaction != null) {
            return getNumberOfSnapshotsCompletedByFromMap(snapshotCountsByTransaction);
        }

        // No map exists yet, because no completion has been recorded in detail mode since the
        // provider was created.
        return MESSAGES[3];
    }

    public String getNumberOfSnapshotsCompletedByPolicy() {
        if(snapshotCountsByPolicy != null) {
            return getNumberOfSnapshotsCompletedByFromMap(snapshotCountsByPolicy);
        }

        return MESSAGES[3];
    }

    private String getNumberOfSnapshotsCompletedByFromMap(Map<String, BatchEntry> snapshotCountsByObjectName) {
        final StringBuilder builder = new StringBuilder();

        // Outside detail mode a fixed message is returned, even if the policy map still holds
        // counts.
        if (!detailMode) {
            builder.append(MESSAGES[0]);
            return builder.toString();
        }

        if (snapshotCountsByObjectName != null) {
            for (Map.Entry<String, BatchEntry> objectNameEntry : snapshotCountsByObjectName.entrySet()) {
                final String policyName = objectNameEntry.getKey();
                final BatchEntry count = objectNameEntry.getValue();
                // The output has one formatted line per entry, separated by newlines and in map
                // iteration order. For example, two policies give two lines and no trailing
                // newline.
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(String.format(MESSAGES[1], policyName, count.get()));
            }
        }

        return builder.toString();
    }

    // XOR-decodes an encoded string constant
    private static String decode(String encoded) {
        // Uses the same period-five XOR scheme with this class's own keys, and interns the result.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
