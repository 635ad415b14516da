/*
 * Defers publishing one agent event. dispatch queues the dispatcher on the event bus with no
 * delay, and the bus later calls run, which passes the event to the publisher if there is one. The
 * publisher is fixed at construction and never changes.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EventBus;

/**
 * Hands an agent event to the kernel's event publisher on the event bus's thread, so that the code raising it
 * does not wait. The publisher is given, or is the one of the kernel that gave the service its context.
 */
public class AgentEventDispatcher implements Runnable {
    private final AgentEventData event;
    /**
     * This is the imported spi AgentKernel type, not the kernel-state class of this package. It is
     * null when the context given was not an AgentKernel2, and then run publishes nothing.
     */
    private final AgentKernel publisher;
    private final EventBus eventBus;

    public AgentEventDispatcher(AgentEventData event, ServiceContext2 context, EventBus eventBus) {
        this(event, context instanceof AgentKernel2 ? ((AgentKernel2) context).getEventPublisher() : null, eventBus);
    }

    public AgentEventDispatcher(AgentEventData event, AgentKernel publisher, EventBus eventBus) {
        this.event = event;
        this.publisher = publisher;
        this.eventBus = eventBus;
    }

    public void dispatch() {
        eventBus.schedule(this, 0L, AgentTimeUnit.MILLISECONDS);
    }

    public void run() {
        if (publisher != null) {
            publisher.publishEvent(event);
        }
    }
}
