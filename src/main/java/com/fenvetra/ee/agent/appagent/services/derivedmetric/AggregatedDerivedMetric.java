/*
 * Supplies a derived metric value, either from a literal number in its definition or from the
 * current raw value of another metric's aggregator. The constructor reads the metric name and the
 * value expression from a DOM element and builds the MetricData key used to look that aggregator
 * up. getValue either parses the expression or asks the MetricFactory for the aggregator, holding
 * it only weakly so it is fetched again after being collected. Text constants come from the
 * STRINGS table, which the two private static helpers fill when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricNotFoundException;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;

public class AggregatedDerivedMetric extends AbstractPojoEntryPoint {

    private static final Logger logger;
    /**
     * One shared weak reference to null stands for "nothing cached", so cachedAggregator is never
     * itself null and get() can be called on it without a check.
     */
    private static final WeakReference<MetricAggregator> EMPTY_REF;
    private final String metricName;
    private final MetricFactory aggregatorProvider;
    private final MetricData metricDefinition;
    private WeakReference<MetricAggregator> cachedAggregator = EMPTY_REF;
    private final String valueExpression;
    /**
     * Built once during class initialisation; the constructor uses entries 5 and 4 as attribute
     * names, the debug message is wrapped by entries 3 and 2, and toString uses entries 0 and 1.
     */
    private static final String[] STRINGS = {decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars(""))};

    static {
        logger = Logger.getLogger(decodeString(decodeToChars("")));
        EMPTY_REF = new WeakReference<MetricAggregator>(null);
    }

    public AggregatedDerivedMetric(Element definition, MetricFactory aggregatorProvider) {
        metricName = definition.getAttribute(STRINGS[5]);
        this.aggregatorProvider = aggregatorProvider;
        valueExpression = definition.getAttribute(STRINGS[4]);
        // Lookup key for the aggregator: the metric name with the ADVANCED_AVERAGE type, and the
        // other three arguments left null.
        metricDefinition = new MetricData(metricName, MetricAggregatorType.ADVANCED_AVERAGE, null, null, null);
    }

    @Override
    public double getValue() {
        // A numeric expression is returned as a constant and never touches the factory.
        if (StringUtils.isNumeric(valueExpression))
            return StringUtils.parseNumber(valueExpression);

        // The aggregator is only weakly held, so it is looked up again once it has been collected.
        if (cachedAggregator.get() == null)
            synchronized (this) {
                try {
                    // The lookup is made under this instance's lock, and its result replaces the
                    // cached reference.
                    cachedAggregator = new WeakReference<MetricAggregator>(aggregatorProvider.getAggregator(metricDefinition));
                } catch (MetricNotFoundException e) {
                    // A failed lookup leaves the previous, empty reference in place, so the next
                    // call tries again.
                    if (logger.isDebugEnabled()) {
                        logger.debug(STRINGS[3] + metricName + STRINGS[2]);
                    }
                }
            }

        // The referent is read once into a local because the weak reference can be cleared between
        // the check above and this use; if nothing was found the result is 0.0.
        MetricAggregator aggregator = cachedAggregator.get();
        return aggregator != null ? aggregator.getRawMetricValue().getValue() : 0.0D;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(STRINGS[0]).append(metricDefinition).append(STRINGS[1]).append(valueExpression).append('\'').append('}');
        return builder.toString();
    }

    private static char[] decodeToChars(String text) {
        char[] chars = text.toCharArray();
        // A one-character input gets an extra XOR before the per-position pass in decodeString.
        if (chars.length == 1) chars[0] ^= 8;
        return chars;
    }

    /**
     * Rewrites the array in place, XOR-ing character i with a key picked by i % 5, and returns the
     * interned result.
     */
    @SuppressWarnings("ConstantConditions") private static String decodeString(char[] chars) {
        int key;
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char originalchar = chars[i];
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (originalchar ^ key);
        }

        return new String(chars).intern();
    }
}
