/*
 * Holds two backend identity property sets as public static arrays, both filled from
 * BackendDiscoveryDefaults when the class is first loaded. The broker set is built by passing
 * every RabbitMQExitCallConstants value to BackendDiscoveryDefaults.identity. The remoting set is
 * the very array referenced by RMI_IDENTITY, so a write into either element shows through both
 * names.
 */
package com.fenvetra.ee.controller;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.RabbitMQExitCallConstants;

/** Constants of the controller's backend discovery that the agent applies to its rules. */
public final class ControllerConstants {

    /** The identity properties of a message broker backend reached through the RabbitMQ client. */
    public static final BackendIdentityOption[] RABBITMQ_BACKEND_TYPE =
            BackendDiscoveryDefaults.identity(RabbitMQExitCallConstants.values());

    /** The identity properties of a remoting backend, those of an RMI backend: host, port, URL and target. */
    public static final BackendIdentityOption[] REMOTING = BackendDiscoveryDefaults.RMI_IDENTITY;

    /**
     * Private and empty, so the class is never instantiated and serves only its static arrays.
     */
    private ControllerConstants() {
    }
}
