/*
 * Tracks response time, call count and error count for one ServiceEndpoint through three
 * MetricAggregators obtained from a MetricFactory. The aggregators are created lazily on the first
 * recordCall or handleEvent, keyed by the endpoint's counter value, and the volatile initialized
 * flag marks when all three exist. recordCall adds the time elapsed since this object was
 * constructed, one call, and one error on failure. handleEvent adds an error count but acts only
 * on the first event it receives. Log texts come from the MESSAGES table built at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CounterMetricKey;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.NumberUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Encapsulates count and timer event recording for a single ServiceEndpoint.
 */
public class ServiceEndpointMetrics {

    /**
     * This initializer runs before MESSAGES, which is declared further down, so it must not read
     * MESSAGES; it only calls the static toChars and decode methods.
     */
    private static final Logger logger = Logger.getLogger(decode(toChars("")));

    private ServiceEndpoint endpoint;
    private MetricFactory metricRegistry;
    private MetricAggregator averageResponseTime;
    private MetricAggregator callsPerMinute;
    private MetricAggregator errorsPerMinute;
    /**
     * Set once at construction from AgentIdentity.now(), so every recorded duration is measured
     * from this instant rather than from the start of each call.
     */
    private long startTime;

    /**
     * Set to true by the first handleEvent and never cleared, so every later handleEvent returns
     * right after its debug log.
     */
    private volatile boolean handling = false;
    private volatile boolean initialized = false;

    public ServiceEndpointMetrics(ServiceEndpoint endpoint, MetricFactory metricRegistry) {
        startTime = AgentIdentity.now();
        this.endpoint = endpoint;
        this.metricRegistry = metricRegistry;
    }


    private void initializeMetrics() throws MetricCreationException, MetricAggregationException {

        try {
            // All three keys use the endpoint's counter value at this moment, and the aggregators
            // are not rebuilt if the counter changes later.
            averageResponseTime = metricRegistry.createAggregator(new CounterMetricKey(NumberUtil.toLong(endpoint.getCounterValue()).longValue(), BTPerformanceCounterType.AVERAGE_RESPONSE_TIME).toMetric());
            callsPerMinute = metricRegistry.createAggregator(new CounterMetricKey(NumberUtil.toLong(endpoint.getCounterValue()).longValue(), BTPerformanceCounterType.CALLS_PER_MIN).toMetric());
            errorsPerMinute = metricRegistry.createAggregator(new CounterMetricKey(NumberUtil.toLong(endpoint.getCounterValue()).longValue(), BTPerformanceCounterType.ERRORS_PER_MIN).toMetric());
        } catch (MetricCreationException e) {
            // Failures are logged and rethrown with initialized still false, so the next call
            // retries and creates all three aggregators again, including any that were assigned
            // before the failure.
            logger.error(MESSAGES[0], e);
            throw e;
        } catch (MetricAggregationException e) {
            logger.error(MESSAGES[1], e);
            throw e;
        }
        initialized = true;
    }

    /**
     *
     * @return the endpoint that this ServiceEndpointMetrics represents.
     */
    public ServiceEndpoint getEndpoint() {
        return endpoint;
    }

    public void recordCall(boolean failure) throws MetricCreationException, MetricAggregationException {
        if (!initialized) {
            initializeMetrics(); // initialize lazily
        }
        // For example, an object constructed at 1000 and called at 1250, in AgentIdentity.now()
        // units, gives a duration of 250 for the average response time aggregator.
        final long duration = AgentIdentity.now() - startTime;
        averageResponseTime.add(duration);
        callsPerMinute.add(1L);
        if (failure) {
            errorsPerMinute.add(1L);
        }
        if (logger.isDebugEnabled()) {
            // The format receives five arguments in this order: the counter value, the duration,
            // the current time, the start time and the failure flag.
            logger.debug(String.format(MESSAGES[6], endpoint.getCounterValue(), duration, AgentIdentity.now(), startTime, failure));
        }
    }


    /**
     * Records the error count from the ErrorInfo; only the first event is recorded.
     */
    public void handleEvent(ErrorInfo errorInfo) {
        if (logger.isDebugEnabled()) {
            // Logged before the handling check, so events that are skipped still appear at debug
            // level.
            logger.debug(MESSAGES[4] + errorInfo.getName() + MESSAGES[2] + errorInfo.getDetails());
        }
        if (handling) {
            return;
        }
        // Set before initialization, so if initialization fails and the method returns, later
        // events are still skipped and none is recorded.
        handling = true;
        if (!initialized) {
            // initialize lazily
            try {
                initializeMetrics();
            } catch (MetricCreationException e) {
                logger.error(MESSAGES[3], e);
                return;
            } catch (MetricAggregationException e) {
                logger.error(MESSAGES[3], e);
                return;
            }
        }
        // Adds the event's count rather than 1, so an ErrorInfo carrying a count of 3 adds 3
        // errors.
        errorsPerMinute.add(errorInfo.getCount());
    }

    @Override
    public String toString() {
        return String.format(MESSAGES[5], endpoint.getCounterValue());
    }

    private static final String[] MESSAGES = {
           decode(toChars("")),
           decode(toChars("")),
           decode(toChars("")),
           decode(toChars("")),
           decode(toChars("")),
           decode(toChars("")),
           decode(toChars(""))
        };

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Only one-character inputs get an extra XOR with 0x66 on that character before decode
        // applies its own key; longer inputs pass through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x66;
        }
        return chars;
    }

    // decodes an obfuscated string constant
    private static String decode(char[] chars) {
        // Modifies the passed array in place, which works because toChars hands over a fresh copy
        // from toCharArray.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
