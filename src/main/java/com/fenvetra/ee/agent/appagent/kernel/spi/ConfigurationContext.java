/*
 * Reads and flags the registration state that the channel shares.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;

/**
 * The state of the agent's registration with the controller.
 */
public interface ConfigurationContext {

    ReregisterNodeTicket getReregisterNodeTicket();

    boolean isFullRegistration();

    /**
     * True asks for registration again; false clears the request.
     */
    void setRegistrationRequired(boolean required);
}
