package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * The agent has not registered with the controller yet: each poll tries to register.
 */
class UnregisteredState extends ChannelState {

    void apply(ChannelConfigurationContext context) {
        if (context.getParentChannel().performRegistration(context)) {
            context.setState(new CorrelationInterceptor());
        }
    }

    public String toString() {
        return "unregistered";
    }
}
