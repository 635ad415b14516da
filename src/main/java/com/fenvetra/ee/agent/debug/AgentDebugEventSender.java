/*
 * Keeps one shared sender whose debug logger initLogger sets or clears. Every send method builds
 * an event and passes it to onEvent, which drops it while no logger is set. The public flags let
 * callers test for a listener before building an event. initLogger sets all the flags together to
 * whether a logger is present.
 */
package com.fenvetra.ee.agent.debug;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSendResult;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinition;
import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hands agent debug events to the debug logger. The flags say whether anyone listens, so that callers
 * build no event while no debugger is configured.
 */
public class AgentDebugEventSender {

    /**
     * initLogger sets all eight flags at once. They are volatile, so other threads see a change
     * without locking.
     */
    public static volatile boolean hasAgentListeners;
    public static volatile boolean hasBTChannelListeners;
    public static volatile boolean hasConfigChannelListeners;
    public static volatile boolean hasEventListeners;
    public static volatile boolean hasMetricListeners;
    public static volatile boolean hasSnapshotListeners;
    public static volatile boolean hasTSSListeners;
    public static volatile boolean hasTransactionEventListeners;

    /**
     * Created eagerly with the class, so getInstance always returns the same non-null sender.
     */
    private static final AgentDebugEventSender instance = new AgentDebugEventSender();

    /**
     * Volatile so a logger set or cleared on one thread reaches senders on other threads.
     */
    private volatile AgentDebugLogger debugLogger;

    public static AgentDebugEventSender getInstance() {
        return instance;
    }

    public static void initLogger(AgentDebugLogger debugLogger) {
        instance.debugLogger = debugLogger;
        // Passing null turns every flag off and silences onEvent.
        boolean listening = debugLogger != null;
        hasAgentListeners = listening;
        hasBTChannelListeners = listening;
        hasConfigChannelListeners = listening;
        hasEventListeners = listening;
        hasMetricListeners = listening;
        hasSnapshotListeners = listening;
        hasTSSListeners = listening;
        hasTransactionEventListeners = listening;
    }

    public void onEvent(AgentDebugEvent event) {
        // Read once into a local, so a concurrent initLogger(null) between the null check and the
        // call cannot cause a NullPointerException.
        AgentDebugLogger current = debugLogger;
        if (current != null) {
            current.log(event);
        }
    }

    public void sendMetricRegistrationFailedEvent(List<MetricDefinition> metrics) {
        // The event is built before onEvent checks the logger, so callers that want to skip that
        // cost test a flag first.
        onEvent(new AgentDebugEvent("metric registration failed", metrics));
    }

    public void sendMetricRegistrationEvent(List<MetricDefinition> metrics) {
        onEvent(new AgentDebugEvent("metrics registered", metrics));
    }

    public void sendInvalidMetricsEvent(Set<String> metricNames) {
        onEvent(new AgentDebugEvent("invalid metrics", metricNames));
    }

    public void sendRegisteredMetricsEvent(Map<String, String> invalidMetrics, List<?> metricIdentifiers) {
        onEvent(new AgentDebugEvent("registered metric ids", metricIdentifiers, invalidMetrics));
    }

    public void sendMetricSendFailureEvent(MetricSendResult result) {
        onEvent(new AgentDebugEvent("metric send failed", result));
    }

    public void sendMetricSendEvent(MetricSendResult result) {
        onEvent(new AgentDebugEvent("metrics sent", result));
    }
}
