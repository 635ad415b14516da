package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * The kernel's event publisher: writes each event to the agent log while publishing is on and the agent is enabled
 * on its channel to the controller.
 */
class MetricAggregator implements AgentKernel {
    private static final Logger logger = Logger.getLogger(MetricAggregator.class.getName());

    private final IConfigurationChannel channel;
    private volatile boolean enabled = true;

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
        publishEvent(source + ": " + summary, NotificationSeverity.ERROR, EventType.AGENT_EVENT, properties);
    }

    public void publishInfoEvent(String summary, Map<String, String> properties) {
        publishEvent(summary, NotificationSeverity.INFO, EventType.AGENT_EVENT, properties);
    }

    public void publishInfoEvent(String summary, Map<String, String> properties, String source) {
        publishEvent(source + ": " + summary, NotificationSeverity.INFO, EventType.AGENT_EVENT, properties);
    }

    public void publishEvent(String summary, NotificationSeverity severity, EventType type, Map<String, String> properties) {
        if (!enabled || channel == null || !channel.isAgentEnabled()) {
            return;
        }
        String line = type + " " + severity + " " + summary + (properties == null ? "" : " " + properties);
        if (severity == NotificationSeverity.ERROR) {
            logger.error(line);
        } else {
            logger.info(line);
        }
    }
}
