/*
 * State the channel moves to after a successful registration, replacing UnregisteredState.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * The agent has registered with the controller; a poll asks for the configuration, and registers again first only
 * when the controller's answer or a changed tier name asks for it.
 */
class CorrelationInterceptor extends ChannelState {

    void apply(ChannelConfigurationContext context) {
        // The flag is cleared before registering, so a registration that fails here is not tried
        // again by the next poll unless the flag is set again.
        if (context.isReregistrationNeeded()) {
            context.setReregistrationNeeded(false);
            context.getParentChannel().performRegistration(context);
        }
        // Runs on every poll, whether or not a reregistration ran or succeeded.
        context.getParentChannel().requestConfiguration();
    }

    public String toString() {
        return "registered";
    }
}
