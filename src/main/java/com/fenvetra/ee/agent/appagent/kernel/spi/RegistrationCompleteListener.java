/*
 * Callback that receives the channel which has just registered.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when the agent has registered with the controller.
 */
public interface RegistrationCompleteListener {

    void onRegistrationComplete(IConfigurationChannel channel);
}
