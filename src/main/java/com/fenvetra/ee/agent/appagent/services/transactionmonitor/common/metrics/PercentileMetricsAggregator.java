/*
 * Maintains percentile response-time metrics from one shared percentile aggregator. The
 * constructor builds either a P-square or a quantile-digest aggregator from the configured
 * percentiles, then registers one MetricData per configured percentile with the MetricFactory.
 * Each registration is backed by the aggregator's sub-aggregator at the same index. addSample
 * feeds raw values into the shared aggregator, and unbindMetrics removes the registered metrics
 * from the factory. The aggregator must exist before bindMetrics runs, because binding reads it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles.PSquarePercentileAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles.PercentileAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles.PercentileMethod;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles.QuantileDigestAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.PercentileConfiguration;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.HashMap;

public class PercentileMetricsAggregator {
    private final AgentLogger logger;
    private final MetricFactory metricRegistry;
    private final PercentileMethod method;
    private final PercentileConfiguration configuration;
    private final PercentileAggregator aggregator;
    private final long interval;
    private HashMap<MetricData, MetricAggregator> metricBindings;
    /**
     * The two entries wrap the method name in the error message for an unsupported percentile
     * method.
     */
    private static final String[] messages = new String[]{decode("".toCharArray()), decode("".toCharArray())};

    public PercentileMetricsAggregator(AgentLogger agentLogger, PercentileConfiguration percentileConfiguration, PercentileMethod percentileMethod, MetricFactory metricFactory, long l) {
        this.logger = agentLogger;
        this.configuration = percentileConfiguration;
        this.metricRegistry = metricFactory;
        this.method = percentileMethod;
        this.interval = l;
        this.aggregator = this.createAggregator();
        this.bindMetrics();
    }

    /**
     * Samples are passed on unchanged; all percentile estimation happens inside the chosen
     * aggregator.
     */
    public void addSample(long l) {
        if (this.aggregator != null) {
            this.aggregator.addSample(l);
        }
    }

    private synchronized PercentileAggregator createAggregator() {
        int n = AgentFlags.flowControl;
        // Each configured percentage becomes a fraction, so 95.0 becomes 0.95 and 99.9 becomes
        // 0.999, before the values are passed through StringUtils.copy to the aggregator.
        float[] fArray = this.configuration.getPercentileValues();
        for (int i = 0; i < fArray.length; ++i) {
            int n2 = i;
            fArray[n2] = (float)((double)fArray[n2] / 100.0);
            if (n != 0) break;
        }
        if (PercentileMethod.METHOD_1_EXTENDED_PSQUARE_ALGORITHM == this.method) {
            return new PSquarePercentileAggregator(StringUtils.copy(fArray), this.logger);
        }
        if (PercentileMethod.METHOD_2_QUANTILE_DIGEST_ALGORITHM == this.method) {
            return new QuantileDigestAggregator(StringUtils.copy(fArray), this.logger);
        }
        // Any method other than the two supported ones throws IllegalArgumentException, so
        // construction fails instead of leaving the aggregator unset.
        throw new IllegalArgumentException(messages[0] + this.method + messages[1]);
    }

    private synchronized void bindMetrics() {
        int n = AgentFlags.flowControl;
        this.metricBindings = new HashMap<>();
        // Index i links the i-th configured percentile to aggregator.getAggregator(i), so both
        // must list the percentiles in the same order.
        for (int i = 0; i < this.configuration.getPercentileValues().length; ++i) {
            float f = this.configuration.getPercentileValues()[i];
            // Each metric target carries the current component ID, the percentile counter type and
            // the percentile value, and is scoped to this instance's interval.
            MetricData metricData = new PercentileMetricTarget(this, TransactionMonitorService4.getInstance().getComponent().getComponentID(), BTPerformanceCounterType.PERCENTILE_RESPONSE_TIME, f).forInterval(this.interval);
            MetricAggregator metricAggregator = this.metricRegistry.create(metricData, this.aggregator.getAggregator(i));
            // The targets are kept as map keys so that unbindMetrics can later remove exactly
            // these registrations.
            this.metricBindings.put(metricData, metricAggregator);
            if (n != 0) break;
        }
    }

    /**
     * Only the factory registrations are removed; the bindings map stays in place, and a null map
     * is skipped.
     */
    public synchronized void unbindMetrics() {
        int n = AgentFlags.flowControl;
        if (this.metricBindings != null) {
            for (MetricData metricData : this.metricBindings.keySet()) {
                this.metricRegistry.remove(metricData);
                if (n != 0) break;
            }
        }
    }

    // XOR-decodes an encoded string constant with a five-character key.
    private static String decode(char[] cArray) {
        int n = cArray.length;
        for (int i = 0; i < n; ++i) {
            int n2 = i;
            cArray[n2] = (char)(cArray[n2] ^ (int)(i % 5 == 0 ? 44 : (i % 5 == 1 ? 74 : (i % 5 == 2 ? 125 : (i % 5 == 3 ? 32 : 100)))));
        }
        return new String(cArray).intern();
    }
}
