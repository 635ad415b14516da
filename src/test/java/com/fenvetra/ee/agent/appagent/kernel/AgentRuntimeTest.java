/*
 * Tests for AgentRuntime: a period of the send cycle and a round of transient operations, built
 * from real parts wherever the test can read the result. The metric store, event queue and sender
 * are real. The sender is subclassed only to keep each MetricRequest it builds, so a test can read
 * the elements a period wrote. The controller side is a proxy from Answering. The reporter is
 * subclassed to feed one pending operation and to keep the results it sends. The transient
 * operation test puts an MBean on the JVM's platform server and always takes it off again, even
 * when an assertion fails.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.ClockSkewInfo;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.TransientOperationConfig;
import com.fenvetra.ee.agent.commonservices.TransientOperationHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationEvents;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSendResult;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxOperationHandler;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.SESSION_TYPE;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperationResult;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanSetAttribute;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.events.TransientOperation;
import com.fenvetra.ee.rest.RestElement;
import com.fenvetra.ee.rest.controller.request.BaseRequest;
import com.fenvetra.ee.rest.controller.request.MetricRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.Test;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.ObjectName;

import static com.fenvetra.ee.agent.appagent.kernel.Answering.answering;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The kernel's reporting: a period of the send cycle and a round of transient operations. The controller's element
 * and attribute names are blank, so a send stops when the request is written; the test reads what the cycle handed
 * the request, and gives the operation the parameter the controller's answer would have carried.
 */
public class AgentRuntimeTest {

    /**
     * One logger shared by every sender and reporter the tests build.
     */
    private static final AgentLogger logger = new LoggerAdapter(Logger.getLogger(AgentRuntimeTest.class.getName()));

    /** The controller's side as the agent sees it: initialised, the agent enabled, no clock skew measured. */
    private static IConfigurationChannel channel() {
        // Nested proxies: the inner SkewHandler returns the given ClockSkewInfo from any method
        // typed for it, and the outer channel returns that SkewHandler wherever a SkewHandler is
        // asked for.
        return answering(IConfigurationChannel.class,
                answering(SkewHandler.class, new ClockSkewInfo(false, false, 0L)));
    }

    private static Map<String, String> attributesOf(RestElement element) {
        return element.getAttributes();
    }

    @Test
    public void onePeriodHandsTheRecordedMetricsAndTheQueuedEventToTheMetricRequest() {
        IConfigurationChannel channel = channel();
        AgentContextImpl metrics = new AgentContextImpl(null, null);
        MetricAggregator events = new MetricAggregator(channel);
        // Requests in the order the sender made them, so index 0 belongs to the first report() and
        // index 1 to the second.
        final List<MetricRequest> requests = new ArrayList<MetricRequest>();
        // Overriding createMetricRequest is the only change to the sender; it calls super, so the
        // request is the one the period fills.
        AppAgentMetricSender sender = new AppAgentMetricSender(channel, logger, Integer.MAX_VALUE, null, null) {
            protected MetricRequest createMetricRequest() {
                MetricRequest request = super.createMetricRequest();
                requests.add(request);
                return request;
            }
        };
        // No transient reporter is given, because this test only drives report().
        AgentRuntime runtime = new AgentRuntime(metrics, events, sender, null);
        final List<Object> told = new ArrayList<Object>();
        // One observer on both the result observable and the config notifier puts both
        // notifications into a single list, so their relative order can be checked.
        Observer observer = new Observer() {
            public void update(Observable o, Object arg) {
                told.add(arg);
            }
        };
        metrics.getResultObservable().addObserver(observer);
        metrics.getConfigNotifier().register(observer);

        // Two sums under one name combine into one metric: 2 + 3 = 5, which the request carries as
        // the string "5".
        metrics.reportSumMetric("calls", 2L);
        metrics.reportSumMetric("calls", 3L);
        AgentEventData event = new AgentEventData(1234L, NotificationSeverity.WARN, EventType.AGENT_EVENT, null, "stalled");
        event.setSubType("deadlock");
        // run() is called directly on this thread, so the event is queued before the period takes
        // the queue.
        new AgentEventDispatcher(event, events, null).run();
        runtime.report();

        List<RestElement> sent = ((BaseRequest) requests.get(0)).getElements();
        // The two elements are the combined metric and then the event, so the period writes
        // metrics ahead of events.
        assertEquals(2, sent.size());
        assertEquals("calls", attributesOf(sent.get(0)).get("name"));
        assertEquals("5", attributesOf(sent.get(0)).get("value"));
        assertEquals("SUM", attributesOf(sent.get(0)).get("aggregatorType"));
        assertEquals("stalled", attributesOf(sent.get(1)).get("summary"));
        assertEquals("deadlock", attributesOf(sent.get(1)).get("subType"));
        // The event time is the 1234L given to the event, written as a string.
        assertEquals("1234", attributesOf(sent.get(1)).get("eventTime"));
        // The send result is published first, and only after it does GENERATION_COMPLETE follow on
        // the config notifier.
        assertTrue(told.get(0) instanceof MetricSendResult);
        assertSame(MetricGenerationEvents.GENERATION_COMPLETE, told.get(1));

        // The first period already took the metrics and the event, so a second report with nothing
        // new writes an empty request.
        runtime.report();
        assertTrue(((BaseRequest) requests.get(1)).getElements().isEmpty());
    }

    @Test
    public void eachMetricIsCombinedByItsAggregatorTypeAndNothingIsKeptWhileSwitchedOff() {
        // No sender is involved here; takeMetrics reads the store directly.
        AgentContextImpl metrics = new AgentContextImpl(null, null);
        // Average metrics under one name give the mean: (10 + 20) / 2 = 15.
        metrics.reportAverageMetric("response", 10L);
        metrics.reportAverageMetric("response", 20L);
        // An observed metric keeps the last value, 5, and not the larger 7.
        metrics.reportObservedMetric("heap", 7L);
        metrics.reportObservedMetric("heap", 5L);
        // After disable() a report is dropped rather than kept for later, so "ignored" never
        // appears.
        metrics.disable();
        metrics.reportSumMetric("ignored", 1L);

        Map<String, Long> values = new HashMap<String, Long>();
        for (AgentContextImpl.ReportedMetric metric : metrics.takeMetrics()) {
            values.put(metric.getName(), metric.getValue());
        }
        assertEquals(Long.valueOf(15L), values.get("response"));
        assertEquals(Long.valueOf(5L), values.get("heap"));
        assertFalse(values.containsKey("ignored"));
        // takeMetrics empties the store, so a second call right after returns nothing.
        assertTrue(metrics.takeMetrics().isEmpty());
    }

    /**
     * A JMX standard MBean interface must be named after its class plus "MBean". Its getter and
     * setter give the attribute "Limit" that the operation writes.
     */
    public interface LimitMBean {
        int getLimit();

        void setLimit(int limit);
    }

    public static class Limit implements LimitMBean {
        private int limit;

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }
    }

    @Test
    public void aTransientOperationWithParametersReachesItsHandlerAndItsResultTheReporter() throws Exception {
        Limit limit = new Limit();
        ObjectName name = new ObjectName("agent.test:type=Limit");
        // The name is registered on the shared platform server. The finally block takes it off so
        // that a later run can register the same name again.
        ManagementFactory.getPlatformMBeanServer().registerMBean(limit, name);
        try {
            MBeanSetAttribute parameter = new MBeanSetAttribute();
            // The parameter's fields are set by reflection with the values the controller's answer
            // would carry. The value is the string "7", which ends up in the int attribute.
            RunningKernel.set(parameter, MBeanSetAttribute.class, "objectName", name.toString());
            RunningKernel.set(parameter, MBeanSetAttribute.class, "attributeName", "Limit");
            RunningKernel.set(parameter, MBeanSetAttribute.class, "value", "7");
            final TransientOperation operation = new TransientOperation();
            operation.setOperation("setAttribute");
            operation.setOpId("op-1");
            // The JMX session type matches the JmxOperationHandler registered on the runtime
            // below.
            operation.setSessionType(SESSION_TYPE.JMX.name());
            operation.setNvpList(new ITransientOperationParameters[] {parameter});

            IConfigurationChannel channel = channel();
            final List<TransientEventData> reported = new ArrayList<TransientEventData>();
            // fetchPendingEvents returns the one operation instead of asking the controller.
            // reportTransientEvents records the results and then calls super, so the real
            // reporting path still runs.
            ControllerEventReporter reporter = new ControllerEventReporter(logger,
                    new TransientOperationConfig(channel.getSkewHandler()),
                    new ConcurrentHashMap<SESSION_TYPE, TransientOperationHandler>(), channel, null) {
                protected List<TransientOperation> fetchPendingEvents(AgentLogger logger) {
                    return Collections.singletonList(operation);
                }

                protected List<TransientOperation> reportTransientEvents(List<TransientEventData> events,
                                                                         AgentLogger logger) throws Exception {
                    reported.addAll(events);
                    return super.reportTransientEvents(events, logger);
                }
            };
            // The metric parts are only there to build the runtime. Registering the handler
            // through it must reach this reporter.
            AgentRuntime runtime = new AgentRuntime(new AgentContextImpl(null, null), new MetricAggregator(channel),
                    new AppAgentMetricSender(channel, logger, Integer.MAX_VALUE, null, null), reporter);
            runtime.registerTransientOperationHandler(new JmxOperationHandler(null));
            // One run on this thread fetches the operation, hands it to the JMX handler and
            // reports the result.
            reporter.run();

            assertEquals(7, limit.getLimit());
            assertEquals(1, reported.size());
            assertEquals("op-1", reported.get(0).getOpId());
            // An empty message and a null exceptionMessage together mean the operation succeeded.
            assertEquals("", ((MBeanOperationResult) reported.get(0).getData()[0]).getMessage());
            assertNull(operationError(reported.get(0)));
        } finally {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        }
    }

    /**
     * exceptionMessage is read through reflection because the test has no other way to get it.
     */
    private static Object operationError(TransientEventData result) throws Exception {
        Field f = TransientEventData.class.getDeclaredField("exceptionMessage");
        f.setAccessible(true);
        return f.get(result);
    }
}
