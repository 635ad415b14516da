/*
 * Applies the channel's current state once, so registration can start on a thread of its own.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * Registers the agent with the controller on its own thread, without waiting for the first configuration poll.
 */
class RegistrationTask implements Runnable {

    private final RegistrationConfigChannel channel;

    RegistrationTask(RegistrationConfigChannel channel) {
        this.channel = channel;
    }

    public void run() {
        // The cast requires the channel's context to be a ChannelConfigurationContext; any other
        // type throws ClassCastException here.
        ChannelConfigurationContext context = (ChannelConfigurationContext) channel.getConfigurationContext();
        // The state is read when the task runs: if a poll has already registered, this applies the
        // registered state and so requests configuration instead.
        context.getCurrentState().apply(context);
    }
}
