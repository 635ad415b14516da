/*
 * Presents one LocalPojoEntryPoint to the metric factory as a MetricAggregator, so the factory can
 * read a derived value through its usual interface. getRawMetricValue evaluates the metric on each
 * call; isReady always reports true, getAggregatorType reports SUM, getCount reports zero, and the
 * sampling, tick, flush, range and listener callbacks do nothing, because the value is computed on
 * demand rather than accumulated.
 */
package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.CorrelationInterceptor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

class DerivedMetricValueAdapter implements MetricAggregator {
    final DerivedMetricService owner;
    final LocalPojoEntryPoint metric;
    private static final String STRINGS = decodeString("".toCharArray());

    DerivedMetricValueAdapter(DerivedMetricService forThis, LocalPojoEntryPoint toThis) { owner = forThis;metric = toThis;}

    public RawMetricValue getRawMetricValue() {
        long value = 0l;
        try {
            // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
            value = (long) metric.getValue();
        } catch (Exception e) {
            // Any failure is logged with the metric's description, and the value stays 0.
            DerivedMetricService.getLogger().error(STRINGS + metric);
        }
        // The same value fills the first and last three arguments, with 1 as the second.
        return new RawMetricValue(value, 1L, value, value, value);
    }
    public boolean isReady() { return true;}
    public void onSample(long sample, boolean flag) {}
    public void onTick(long time) {}
    public long getCount() { return 0;}
    public void flush() {}
    public void reset() {}
    public void setListener(CorrelationInterceptor filter) {}
    public void setInterval(long interval) {}
    public void setRange(long min, long max, long dev, long avg) {}
    public MetricAggregatorType getAggregatorType() { return MetricAggregatorType.SUM;}

    /**
     * In-place XOR of character i with a key chosen by i % 5, followed by interning.
     */
    @SuppressWarnings("ConstantConditions") private static String decodeString(char[] chars) {
        int key;
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char originalchar = chars[i];
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[i] = (char) (originalchar ^ key);
        }

        return new String(chars).intern();
    }
}
