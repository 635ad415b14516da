/*
 * Publishes agent events by logging each one and queuing it for takeEvents. Every publish overload
 * builds an AgentEventData stamped with the current time and ends in publishEvent(AgentEventData).
 * That method drops the event while this publisher is disabled, when there is no channel, or when
 * the channel reports the agent disabled. takeEvents drains the queue, so each event is returned
 * once.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The kernel's event publisher: while publishing is on and the agent is enabled on its channel to the controller,
 * writes each event to the agent log and queues it to go to the controller with the next metrics.
 */
class MetricAggregator implements AgentKernel {
    private static final Logger logger = Logger.getLogger(MetricAggregator.class.getName());

    private final IConfigurationChannel channel;
    /**
     * Publishing starts enabled; enable and disable only flip this flag and leave queued events
     * alone.
     */
    private volatile boolean enabled = true;
    /**
     * A lock-free queue lets threads publish while another thread drains it.
     */
    private final Queue<AgentEventData> events = new ConcurrentLinkedQueue<AgentEventData>();

    MetricAggregator(IConfigurationChannel channel) {
        this.channel = channel;
    }

    public AgentKernel getEventService() {
        return this;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public void publishErrorEvent(String summary, Map<String, String> properties, boolean immediate) {
        publishEvent(summary, NotificationSeverity.ERROR, EventType.AGENT_EVENT, properties);
    }

    public void publishErrorEvent(String summary, Map<String, String> properties, String source, boolean immediate) {
        // The source prefixes the summary; for example, source "loader" and summary "failed" give
        // "loader: failed".
        publishEvent(source + ": " + summary, NotificationSeverity.ERROR, EventType.AGENT_EVENT, properties);
    }

    public void publishInfoEvent(String summary, Map<String, String> properties) {
        publishEvent(summary, NotificationSeverity.INFO, EventType.AGENT_EVENT, properties);
    }

    public void publishInfoEvent(String summary, Map<String, String> properties, String source) {
        publishEvent(source + ": " + summary, NotificationSeverity.INFO, EventType.AGENT_EVENT, properties);
    }

    public void publishEvent(String summary, NotificationSeverity severity, EventType type, Map<String, String> properties) {
        publishEvent(new AgentEventData(System.currentTimeMillis(), severity, type, properties, summary));
    }

    public void publishEvent(AgentEventData event) {
        // Dropped events are neither logged nor queued, and are not kept for later.
        if (!enabled || channel == null || !channel.isAgentEnabled()) {
            return;
        }
        // Type, severity, summary and, when present, the properties, separated by spaces.
        String line = event.getType() + " " + event.getNotificationSeverity() + " " + event.getSummary()
                + (event.getProperties() == null ? "" : " " + event.getProperties());
        // Only ERROR goes to the error level; every other severity is logged as info.
        if (event.getNotificationSeverity() == NotificationSeverity.ERROR) {
            logger.error(line);
        } else {
            logger.info(line);
        }
        events.add(event);
    }

    /**
     * @return the events published since the last call, oldest first
     */
    List<AgentEventData> takeEvents() {
        List<AgentEventData> taken = new ArrayList<AgentEventData>();
        // Polls until the queue is empty; events added while draining may land in this list or in
        // the next one.
        for (AgentEventData event = events.poll(); event != null; event = events.poll()) {
            taken.add(event);
        }
        return taken;
    }
}
