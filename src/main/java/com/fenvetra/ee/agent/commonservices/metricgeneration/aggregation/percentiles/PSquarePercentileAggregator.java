/*
 * Estimates the configured percentiles in fixed memory. The first 2k+3 samples are stored raw as
 * the marker heights; after that, each sample shifts the marker positions and adjusts their
 * heights. estimate reads the marker placed at a percentile, or the exact order statistic while
 * fewer samples than markers have arrived. addSample, estimate, getSampleCount and clear all share
 * the instance lock.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.Arrays;

/**
 * The extended P-square algorithm: estimates several percentiles at once from 2k+3 markers without keeping the
 * samples. The markers sit at the probabilities 0, p1/2, p1, (p1+p2)/2, p2, ..., pk, (pk+1)/2 and 1; each sample
 * moves the markers' positions and their heights follow by parabolic (else linear) interpolation.
 */
public class PSquarePercentileAggregator extends BasePercentileAggregator {

    /**
     * Ascending copy used to lay out the markers, while the inherited percentiles array keeps the
     * caller's order.
     */
    private final float[] sorted;

    /**
     * For each percentile in the caller's order, the index of its marker in heights.
     */
    private final int[] markerOfPercentile;

    private final double[] probabilities;

    private final double[] heights;

    private final double[] positions;

    private final double[] desired;

    private long count;

    public PSquarePercentileAggregator(float[] percentiles, AgentLogger logger) {
        super(percentiles, logger);
        sorted = percentiles.clone();
        Arrays.sort(sorted);
        // For example, percentiles {0.9, 0.5} sort to {0.5, 0.9} and give 7 markers at
        // probabilities 0, 0.25, 0.5, 0.7, 0.9, 0.95 and 1.
        int markers = 2 * sorted.length + 3;
        probabilities = new double[markers];
        for (int i = 0; i < sorted.length; i++) {
            double previous = i == 0 ? 0d : sorted[i - 1];
            probabilities[2 * i + 1] = (previous + sorted[i]) / 2d;
            probabilities[2 * i + 2] = sorted[i];
        }
        probabilities[markers - 2] = (sorted[sorted.length - 1] + 1d) / 2d;
        probabilities[markers - 1] = 1d;
        markerOfPercentile = new int[percentiles.length];
        for (int i = 0; i < percentiles.length; i++) {
            // With the example above, 0.9 sits at sorted slot 1 and maps to marker 4, and 0.5 maps
            // to marker 2.
            markerOfPercentile[i] = 2 * Arrays.binarySearch(sorted, percentiles[i]) + 2;
        }
        heights = new double[markers];
        positions = new double[markers];
        desired = new double[markers];
    }

    public synchronized void addSample(long sample) {
        int m = heights.length;
        // Warm-up: the first m samples fill heights unsorted. When the m-th arrives they are
        // sorted and the positions and desired positions are set, for example desired 1 + 6 * 0.5
        // = 4 when m is 7 and p is 0.5.
        if (count < m) {
            heights[(int) count++] = sample;
            if (count == m) {
                Arrays.sort(heights);
                for (int i = 0; i < m; i++) {
                    positions[i] = i + 1;
                    desired[i] = 1 + (m - 1) * probabilities[i];
                }
            }
            return;
        }
        int cell;
        // A new minimum or maximum overwrites the end marker. Otherwise the linear search stops at
        // the cell where heights[cell] <= sample < heights[cell + 1].
        if (sample < heights[0]) {
            heights[0] = sample;
            cell = 0;
        } else if (sample >= heights[m - 1]) {
            heights[m - 1] = sample;
            cell = m - 2;
        } else {
            cell = 0;
            while (sample >= heights[cell + 1]) {
                cell++;
            }
        }
        // Every marker above the cell moves one position right, because the new sample lies below
        // it.
        for (int i = cell + 1; i < m; i++) {
            positions[i]++;
        }
        count++;
        for (int i = 0; i < m; i++) {
            desired[i] = 1 + (count - 1) * probabilities[i];
        }
        // Only the inner markers are adjusted; the two end markers always hold the smallest and
        // largest sample.
        for (int i = 1; i < m - 1; i++) {
            double d = desired[i] - positions[i];
            // A marker moves only when it is at least one position from its desired place and the
            // neighbour in that direction is more than one position away. This keeps positions
            // strictly increasing, so the divisions in parabolic never divide by zero.
            if ((d >= 1 && positions[i + 1] - positions[i] > 1) || (d <= -1 && positions[i - 1] - positions[i] < -1)) {
                int s = d > 0 ? 1 : -1;
                double candidate = parabolic(i, s);
                // The parabolic height is kept only if it lies strictly between the neighbours'
                // heights, which keeps the heights ordered; otherwise the marker moves linearly
                // toward the neighbour in direction s.
                if (heights[i - 1] < candidate && candidate < heights[i + 1]) {
                    heights[i] = candidate;
                } else {
                    heights[i] = heights[i] + s * (heights[i + s] - heights[i]) / (positions[i + s] - positions[i]);
                }
                positions[i] += s;
            }
        }
    }

    private double parabolic(int i, int s) {
        double nPrev = positions[i - 1];
        double n = positions[i];
        double nNext = positions[i + 1];
        // Piecewise-parabolic prediction of the marker's height after moving it by s positions,
        // fitted through it and its two neighbours.
        return heights[i] + s / (nNext - nPrev)
                * ((n - nPrev + s) * (heights[i + 1] - heights[i]) / (nNext - n)
                + (nNext - n - s) * (heights[i] - heights[i - 1]) / (n - nPrev));
    }

    synchronized long estimate(int index) {
        if (count == 0) {
            return 0L;
        }
        // Before warm-up ends the answer is exact, read from a sorted copy. For example, with 4
        // samples and p = 0.5 the index is round(1.5) = 2, the third smallest sample.
        if (count < heights.length) {
            double[] samples = Arrays.copyOf(heights, (int) count);
            Arrays.sort(samples);
            return Math.round(samples[(int) Math.round(percentiles[index] * (count - 1))]);
        }
        return Math.round(heights[markerOfPercentile[index]]);
    }

    synchronized long getSampleCount() {
        return count;
    }

    /**
     * Resetting the count is enough, because the next warm-up overwrites the heights and
     * reinitialises the positions.
     */
    synchronized void clear() {
        count = 0;
    }
}
