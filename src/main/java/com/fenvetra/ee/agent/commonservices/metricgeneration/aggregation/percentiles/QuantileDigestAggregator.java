/*
 * Estimates percentiles with a q-digest stored as a map from node id to count. addSample clamps
 * the value, grows the tree until it fits, counts the value at its leaf, and compresses once the
 * map holds more than 3 * COMPRESSION entries. estimate sorts the nodes by upper bound and walks
 * their cumulative counts. Every entry point holds the instance lock.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The q-digest: counts of samples kept on the nodes of a binary tree over the value range [0, 2^depth). A node is
 * folded into its parent while the node, its sibling and the parent together hold at most count/compression
 * samples, so at most 3 * compression nodes stay, and a percentile is read by walking the nodes in the order of
 * their upper bounds (never above the largest sample). Negative samples count as 0.
 */
public class QuantileDigestAggregator extends BasePercentileAggregator {

    private static final long COMPRESSION = 1000;

    /** Node id: the root is 1, the children of n are 2n and 2n+1. */
    private final Map<Long, Long> counts = new HashMap<Long, Long>();

    /**
     * Tree height: leaves sit at level depth and cover single values 0 to 2^depth - 1, so depth 1
     * covers only 0 and 1.
     */
    private int depth = 1;

    private long count;

    /**
     * Largest clamped sample seen; it caps every estimate.
     */
    private long max;

    public QuantileDigestAggregator(float[] percentiles, AgentLogger logger) {
        super(percentiles, logger);
    }

    public synchronized void addSample(long sample) {
        long value = Math.max(0L, sample);
        max = Math.max(max, value);
        // For example, a sample of 5 at depth 1 grows the tree twice, to depth 3, which covers 0
        // to 7; depth stops growing at 62.
        while (depth < 62 && value >= (1L << depth)) {
            grow();
        }
        // Leaf id is 2^depth plus the value, for example 8 + 5 = 13 at depth 3.
        long leaf = (1L << depth) + value;
        Long current = counts.get(leaf);
        counts.put(leaf, current == null ? 1L : current + 1);
        count++;
        if (counts.size() > 3 * COMPRESSION) {
            compress();
        }
    }

    /**
     * Doubles the value range: the old tree becomes the left subtree of a new root.
     */
    private void grow() {
        Map<Long, Long> moved = new HashMap<Long, Long>();
        for (Map.Entry<Long, Long> e : counts.entrySet()) {
            long id = e.getKey();
            // Level is floor(log2 id), and adding 2^level keeps each node's place under the new
            // left subtree. For example, root 1 becomes 2, node 3 becomes 5, and leaf 13 becomes
            // 21 = 16 + 5, still value 5.
            int level = 63 - Long.numberOfLeadingZeros(id);
            moved.put(id + (1L << level), e.getValue());
        }
        counts.clear();
        counts.putAll(moved);
        depth++;
    }

    private void compress() {
        // Integer division: 3500 samples give a limit of 3, so a family holding at most 3 samples
        // is folded.
        long limit = count / COMPRESSION;
        // Works bottom-up so that counts folded at one level can fold again at the next; the root,
        // at level 0, is never folded.
        for (int level = depth; level > 0; level--) {
            // Iterates over a copy of the keys because the map changes inside the loop; the
            // containsKey check skips a sibling that was already removed.
            List<Long> ids = new ArrayList<Long>(counts.keySet());
            for (long id : ids) {
                if (63 - Long.numberOfLeadingZeros(id) != level || !counts.containsKey(id)) {
                    continue;
                }
                long sibling = id ^ 1L;
                long parent = id >>> 1;
                // The parent's own count is part of the total, and a missing node counts as 0.
                long total = get(id) + get(sibling) + get(parent);
                if (total <= limit) {
                    counts.remove(id);
                    counts.remove(sibling);
                    counts.put(parent, total);
                }
            }
        }
    }

    private long get(long id) {
        Long c = counts.get(id);
        return c == null ? 0L : c;
    }

    private long upperBound(long id) {
        int level = 63 - Long.numberOfLeadingZeros(id);
        int below = depth - level;
        // For example, at depth 3, node 5 is at level 2: below is 1, first is (5 - 4) << 1 = 2,
        // and the bound is 3, so it covers values 2 and 3.
        long first = (id - (1L << level)) << below;
        return first + (1L << below) - 1;
    }

    synchronized long estimate(int index) {
        if (count == 0) {
            return 0L;
        }
        List<long[]> nodes = new ArrayList<long[]>();
        for (Map.Entry<Long, Long> e : counts.entrySet()) {
            long id = e.getKey();
            // The negated id makes nodes with equal upper bounds sort with the larger id, the
            // narrower range, first.
            nodes.add(new long[] {upperBound(id), -id, e.getValue()});
        }
        java.util.Collections.sort(nodes, (a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
        // For example, p = 0.5 with 10 samples wants 5; the first node whose running count reaches
        // 5 gives its upper bound.
        double wanted = percentiles[index] * count;
        long seen = 0;
        for (long[] node : nodes) {
            seen += node[2];
            if (seen >= wanted) {
                // A node's upper bound can lie above every sample, so it is capped at max.
                return Math.min(node[0], max);
            }
        }
        // Fallback for when the walk ends short of the wanted count.
        return max;
    }

    synchronized long getSampleCount() {
        return count;
    }

    synchronized void clear() {
        counts.clear();
        // Depth goes back to 1 so the tree regrows from the next samples.
        depth = 1;
        count = 0;
        max = 0;
    }
}
