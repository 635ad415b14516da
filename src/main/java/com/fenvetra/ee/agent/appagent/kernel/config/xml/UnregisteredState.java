/*
 * Initial state of the channel; a successful registration replaces it with CorrelationInterceptor.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * The agent has not registered with the controller yet: each poll tries to register. Polls and the registration
 * thread may apply the state at once; only one of them registers.
 */
class UnregisteredState extends ChannelState {

    void apply(ChannelConfigurationContext context) {
        // Locking the context and checking that this is still the current state stop a second
        // caller from registering once the first has moved the state on; a failed registration
        // leaves the state as it is, so the next poll tries again.
        synchronized (context) {
            if (context.getCurrentState() == this && context.getParentChannel().performRegistration(context)) {
                context.setState(new CorrelationInterceptor());
            }
        }
    }

    public String toString() {
        return "unregistered";
    }
}
