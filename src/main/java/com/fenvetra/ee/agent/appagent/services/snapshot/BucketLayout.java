/*
 * Derives a cache's slot arithmetic from four counts: the primary buckets with their depth, and
 * the overflow slots cut into buckets of a smaller depth. Equality and hashing cover those four
 * counts only, not the owner.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * How a {@link SnapshotCache} divides its slots: a primary bucket of some depth for each of the first keys, then
 * shallower overflow buckets for the keys after them.
 */
class BucketLayout {

    private final SnapshotCache owner;
    final int primaryBuckets;
    final int depth;
    final int overflowBuckets;
    final int overflowDepth;
    final int maxKeys;
    final int totalSlots;

    /**
     * @param size the number of primary buckets
     * @param count the depth of a primary bucket
     * @param max the slots left for the overflow buckets
     * @param step the depth of an overflow bucket
     */
    BucketLayout(SnapshotCache owner, int size, int count, int max, int step) {
        this.owner = owner;
        this.primaryBuckets = size;
        this.depth = count;
        this.overflowDepth = step;
        // Example: size 4, count 5, max 10, step 3 gives 3 overflow buckets, 7 keys and 30 slots;
        // the slot left over from 10 / 3 is counted in totalSlots but belongs to no bucket. A step
        // of 0 gives no overflow buckets instead of dividing by zero.
        this.overflowBuckets = step > 0 ? max / step : 0;
        this.maxKeys = primaryBuckets + overflowBuckets;
        this.totalSlots = size * count + max;
    }

    BucketLayout copy() {
        // Passing overflowBuckets * overflowDepth as max drops that remainder: the example's copy
        // has 29 slots yet still equals the original, because equals ignores totalSlots.
        return new BucketLayout(owner, primaryBuckets, depth, overflowBuckets * overflowDepth, overflowDepth);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BucketLayout)) {
            return false;
        }
        BucketLayout that = (BucketLayout) o;
        return primaryBuckets == that.primaryBuckets && depth == that.depth
                && overflowBuckets == that.overflowBuckets && overflowDepth == that.overflowDepth;
    }

    @Override
    public int hashCode() {
        return ((primaryBuckets * 31 + depth) * 31 + overflowBuckets) * 31 + overflowDepth;
    }

    @Override
    public String toString() {
        return primaryBuckets + "x" + depth + " + " + overflowBuckets + "x" + overflowDepth;
    }
}
