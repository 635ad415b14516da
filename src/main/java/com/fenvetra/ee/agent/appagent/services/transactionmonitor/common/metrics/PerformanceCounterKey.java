/*
 * Identifies one info point metric by counter type, metric name and an optional qualifier, and
 * lazily turns it into a MetricData. getMetric builds a MetricNode query from the metric name and
 * wraps it in an ApiRequest. The request is labelled by the qualifier or, lacking one, by the
 * counter type's name from CounterTypeNames. getMetric converts the request to a metric path, asks
 * InfoPointMetricFactory for the metric and caches it on the key. equals and hashCode let keys
 * serve as map keys, with the hash taken from the counter type alone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.matchrule.ApiRequest;
import com.fenvetra.matchrule.MetricConstants;
import com.fenvetra.matchrule.MetricNode;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A performance counter key.
 */
public class PerformanceCounterKey {

    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));

    private final InfoPointPerformanceCounterType counterType;
    private final String metricName;
    /**
     * Null when the two-argument constructor is used; getMetric then labels the request from the
     * counter type instead.
     */
    private String qualifier;
    /**
     * Filled on the first getMetric call and returned unchanged afterwards.
     */
    private MetricData cachedMetric;

    private static final String[] messages = {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))
    };

    public PerformanceCounterKey(InfoPointPerformanceCounterType counterType, String metricName) {
        this.counterType = counterType;
        this.metricName = metricName;
    }


    public PerformanceCounterKey(InfoPointPerformanceCounterType counterType, String qualifier, String metricName) {
        this.counterType = counterType;
        this.metricName = metricName;
        this.qualifier = qualifier;
    }

    public InfoPointPerformanceCounterType getCounterType() {
        return counterType;
    }

    /**
     * Builds a query rooted at MetricConstants.ROOT with one segment and one property whose value
     * is the metric name.
     */
    protected MetricNode createQuery() {
        MetricNode query = new MetricNode(MetricConstants.ROOT);
        query.addSegment(messages[2]);
        query.addProperty(messages[1], metricName);
        return query;
    }

    public MetricData getMetric() {
        if (cachedMetric == null) {
            MetricNode query = createQuery();

            //create an query instance wrapper
            ApiRequest spn = qualifier == null ? new ApiRequest(
                query, CounterTypeNames.getCounterName(counterType)
            ) : new ApiRequest(query, qualifier);

            if (logger.isTraceEnabled())
                logger.trace(messages[3] + spn + "");

            // Created only once per key, so later calls skip the query build and the trace line
            // entirely.
            cachedMetric = InfoPointMetricFactory.createMetric(spn.toMetricPath(), counterType);
        }
        return cachedMetric;
    }

    /**
     * Depends only on counterType, so keys that equals treats as equal always share a hash, while
     * keys differing only by name or qualifier land in the same hash.
     */
    public int hashCode() {
        if (counterType == null)
            return 17;
        else
            return EnumUtil.hash(counterType);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PerformanceCounterKey)) {
            return false;
        }

        PerformanceCounterKey key = (PerformanceCounterKey) obj;
        if (counterType != key.getCounterType()) {
            return false;
        }

        if (metricName != key.metricName) {
            return false;
        }

        // These three checks treat two null qualifiers as a match and a null against a non-null as
        // a mismatch, and they compare two non-null qualifiers with String.equals.
        if (qualifier == null && key.qualifier != null) {
            return false;
        }

        if (qualifier != null && key.qualifier == null) {
            return false;
        }

        if (qualifier != null && !qualifier.equals(key.qualifier)) {
            return false;
        }
        return true;
    }

    public String getMetricName() {
        return metricName;
    }

    public String toString() {
        return messages[0] + EnumUtil.format(counterType, counterType) + "";
    }

    /**
     * A one-char string gets an extra XOR with 0x17 before decodeString; any other length passes
     * through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] xors = s.toCharArray();
        if (xors.length == 1) xors[0] ^= 0x17;
        return xors;
    }

    /**
     * XORs each char in place with the key for its position modulo 5 and interns the result.
     */
    private static String decodeString(char[] xors) {
        for (int i = 0; i < xors.length; i++) {
            xors[i] ^= keyForBlock(i % 5);
        }
        return new String(xors).intern();
    }

    private static int keyForBlock(int block) {
        int key;
        switch (block) {
            case 0:
                key = 79;
                break;
            case 1:
                key = 8;
                break;
            case 2:
                key = 52;
                break;
            case 3:
                key = 111;
                break;
            default:
                key = 23;
                break;
        }
        return key;
    }
}
