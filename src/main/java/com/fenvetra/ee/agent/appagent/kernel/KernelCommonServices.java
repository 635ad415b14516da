/*
 * Gives services a CommonServices view of the kernel. It forwards events to the kernel's current
 * event publisher and throttles repeat reports for each event type. The object serves as its own
 * Supplier and event service. The last report time for each type is kept in a concurrent map.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The common services the kernel gives its services: events go to the kernel's event publisher, and an event type
 * is reported again only once its interval has passed.
 */
class KernelCommonServices implements CommonServices, Supplier<CommonServices> {
    private final AgentKernel2 context;
    private final Map<EventType, Long> lastReported = new ConcurrentHashMap<EventType, Long>();

    KernelCommonServices(AgentKernel2 context) {
        this.context = context;
    }

    public CommonServices get() {
        return this;
    }

    public CommonServices getEventService() {
        return this;
    }

    public void publishEvent(AgentEventData event) {
        // Looked up on every call, so events go to whichever publisher the context holds at that
        // moment and are dropped while it has none.
        AgentKernel publisher = context.getEventPublisher();
        if (publisher != null) {
            publisher.publishEvent(event);
        }
    }

    public boolean shouldReport(EventType type, long intervalMillis) {
        long now = System.currentTimeMillis();
        Long last = lastReported.get(type);
        // For example, with an interval of 60000 and a last report at 1000, the answer at 30000 is
        // false. At 61000 it is true, and 61000 becomes the new last time.
        if (last != null && now - last.longValue() < intervalMillis) {
            return false;
        }
        lastReported.put(type, now);
        return true;
    }

    public void report(EventType type, String summary) {
        // Always published at WARN severity with no properties.
        publishEvent(new AgentEventData(System.currentTimeMillis(), NotificationSeverity.WARN, type, null, summary));
    }
}
