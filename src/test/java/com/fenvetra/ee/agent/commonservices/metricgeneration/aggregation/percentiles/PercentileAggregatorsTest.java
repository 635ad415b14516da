/*
 * Tests two percentile aggregators, P-square and quantile digest. Each is built from an array of
 * fractions and hands out one sub-aggregator per fraction, in array order. The tests feed a fixed
 * shuffled sequence and compare estimates within a tolerance. They also check the reading for very
 * few samples, that adding through either sub-aggregator and resetting through either affects the
 * shared state, and that a fraction above 1 is rejected.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

import com.fenvetra.ee.util.logging.AgentLogger;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PercentileAggregatorsTest {

    /**
     * The proxy returns false for every method returning boolean and null for the rest, so the
     * aggregators get a logger that does nothing.
     */
    private static final AgentLogger LOG = (AgentLogger) Proxy.newProxyInstance(AgentLogger.class.getClassLoader(),
            new Class<?>[] {AgentLogger.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);

    /** Shuffled 1..10000: the p-th percentile is about p * 10000. */
    private static void feed(PercentileAggregator aggregator) {
        int[] values = new int[10000];
        for (int i = 0; i < values.length; i++) {
            values[i] = i + 1;
        }
        // The fixed seed 7 makes the shuffle, and so the estimates, the same on every run.
        Random random = new Random(7);
        // Fisher–Yates shuffle: position i swaps with a random j in 0..i, so the samples arrive in
        // no sorted order.
        for (int i = values.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = values[i];
            values[i] = values[j];
            values[j] = t;
        }
        for (int v : values) {
            aggregator.addSample(v);
        }
    }

    private static void assertNear(long expected, long actual, long tolerance) {
        // Passes when the distance is within the tolerance, e.g. expected 9500, actual 9620,
        // tolerance 150 gives 120, which passes.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= tolerance);
    }

    @Test
    public void pSquareEstimatesEachPercentileInTheOrderGiven() {
        // Fractions are given as 0.95 then 0.5, so index 0 must report about 9500, showing the
        // order follows the array rather than sorted order.
        PSquarePercentileAggregator aggregator = new PSquarePercentileAggregator(new float[] {0.95f, 0.5f}, LOG);
        feed(aggregator);
        assertNear(9500, aggregator.getAggregator(0).getRawMetricValue().getValue(), 150);
        assertNear(5000, aggregator.getAggregator(1).getRawMetricValue().getValue(), 150);
        // Sub-aggregator 1 counts all 10000 samples, though they were added through the parent.
        assertEquals(10000, aggregator.getAggregator(1).getCount());
    }

    @Test
    public void pSquareReadsTheFewFirstSamplesExactly() {
        PSquarePercentileAggregator aggregator = new PSquarePercentileAggregator(new float[] {0.5f}, LOG);
        // Before any sample, it is not ready and reads 0.
        assertFalse(aggregator.getAggregator(0).isReady());
        assertEquals(0, aggregator.getAggregator(0).getRawMetricValue().getValue());
        aggregator.addSample(30);
        aggregator.addSample(10);
        aggregator.addSample(20);
        // Three samples 30, 10 and 20 sort to 10, 20, 30, and the exact median is 20.
        assertEquals(20, aggregator.getAggregator(0).getRawMetricValue().getValue());
    }

    @Test
    public void quantileDigestEstimatesPercentilesWithinItsErrorBound() {
        QuantileDigestAggregator aggregator = new QuantileDigestAggregator(new float[] {0.5f, 0.9f, 0.99f}, LOG);
        feed(aggregator);
        // A tolerance of 300 is 3% of the 1..10000 range, looser than P-square's 150.
        assertNear(5000, aggregator.getAggregator(0).getRawMetricValue().getValue(), 300);
        assertNear(9000, aggregator.getAggregator(1).getRawMetricValue().getValue(), 300);
        assertNear(9900, aggregator.getAggregator(2).getRawMetricValue().getValue(), 300);
    }

    @Test
    public void samplesGoInThroughEitherAggregatorAndResetForgetsThem() {
        QuantileDigestAggregator aggregator = new QuantileDigestAggregator(new float[] {0.5f, 1f}, LOG);
        // The 7 added through index 0 and the 100000 reported through index 1 land in one digest;
        // the 1.0 fraction then reads the maximum, 100000.
        aggregator.getAggregator(0).add(7);
        aggregator.getAggregator(1).report(100000);
        assertEquals(100000, aggregator.getAggregator(1).getRawMetricValue().getValue());
        // A reset through index 0 also empties index 1, leaving count 0 and value 0.
        aggregator.getAggregator(0).reset();
        assertEquals(0, aggregator.getAggregator(1).getCount());
        assertEquals(0, aggregator.getAggregator(1).getRawMetricValue().getValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aPercentileAboveOneIsRefused() {
        // 95f lies outside the 0..1 range of fractions, so the constructor throws.
        new PSquarePercentileAggregator(new float[] {95f}, LOG);
    }
}
