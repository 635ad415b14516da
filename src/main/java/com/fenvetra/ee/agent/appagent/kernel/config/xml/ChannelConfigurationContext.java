/*
 * Tracks the channel's current state object, which starts as UnregisteredState, and two flags:
 * whether the next registration is full and whether a reregistration is needed. All fields are
 * volatile so channel threads see each other's writes, and reset puts the state and both flags
 * back to their start values.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.MBeanManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.events.AgentEventData;

/**
 * The registration state of the configuration channel.
 */
class ChannelConfigurationContext implements ConfigurationContext {

    private final RegistrationConfigChannel channel;

    private volatile ChannelState state = new UnregisteredState();

    private volatile MBeanManager mbeanManager;

    /**
     * True at start and after reset; setRegistrationRequired sets it, and isFullRegistration reads
     * it.
     */
    private volatile boolean fullRegistration = true;

    /**
     * False at start and after reset.
     */
    private volatile boolean reregistrationNeeded;

    ChannelConfigurationContext(RegistrationConfigChannel channel) {
        this.channel = channel;
    }

    RegistrationConfigChannel getParentChannel() {
        return channel;
    }

    ChannelState getCurrentState() {
        return state;
    }

    void setState(ChannelState state) {
        this.state = state;
    }

    boolean isRegistered() {
        return state instanceof CorrelationInterceptor;
    }

    /**
     * Whether the node joins its tier by name and the controller names the node by its machine's address (the
     * configuration's join-tier flag); else the agent names the node itself.
     */
    boolean isIpPortMode() {
        return channel.isJoinTier();
    }

    void reset() {
        // These are three separate volatile writes, not one atomic step, so a reader running at
        // the same time may see the new state with the old flags.
        state = new UnregisteredState();
        fullRegistration = true;
        reregistrationNeeded = false;
    }

    void setMBeanManager(MBeanManager mbeanManager) {
        this.mbeanManager = mbeanManager;
    }

    boolean isReregistrationNeeded() {
        return reregistrationNeeded;
    }

    void setReregistrationNeeded(boolean reregistrationNeeded) {
        this.reregistrationNeeded = reregistrationNeeded;
    }

    void sendEvent(AgentEventData event) {
        // The event is dropped without notice while the transaction monitor has no event service.
        CommonServices services = TransactionMonitorService4.getInstance().getEventService();
        if (services != null) {
            services.publishEvent(event);
        }
    }

    /**
     * The agent keeps no ticket of the controller's: a node is moved only by its own registration.
     */
    public ReregisterNodeTicket getReregisterNodeTicket() {
        return null;
    }

    public boolean isFullRegistration() {
        return fullRegistration;
    }

    /**
     * After a successful registration no other is required, and later ones send no full node description.
     */
    public void setRegistrationRequired(boolean required) {
        // Writes the same field that isFullRegistration returns, so passing false here makes it
        // report false.
        fullRegistration = required;
    }
}
