/*
 * Names the identity property sets of message exit points. Both fields reference arrays held by
 * BackendDiscoveryDefaults rather than copies, so writing into an element changes that set for
 * every holder of the same array.
 */
package com.fenvetra.ee.controller;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

/** The identity properties of the message exit points, as the controller's discovery rules name them. */
public final class ExitPointType {

    /** A message sent to a destination. */
    public static final BackendIdentityOption[] JMS = BackendDiscoveryDefaults.JMS_IDENTITY;

    /** A message sent to or taken from a queue, by every property the agent reads. */
    public static final BackendIdentityOption[] JMS_QUEUE = BackendDiscoveryDefaults.JMS_ALL_IDENTITY;

    /**
     * Private so no instance exists; the class only carries its static fields.
     */
    private ExitPointType() {
    }
}
