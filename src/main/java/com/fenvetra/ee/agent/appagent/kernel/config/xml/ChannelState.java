/*
 * Base of the channel's state objects; each subclass decides what a single poll does, given the
 * shared channel context.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * A state of the configuration channel; each poll of the channel applies the current state.
 */
abstract class ChannelState {

    abstract void apply(ChannelConfigurationContext context);
}
