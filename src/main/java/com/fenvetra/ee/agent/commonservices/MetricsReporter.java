/*
 * Describes a reporter that can be switched off through isEnabled, and whose report result tells
 * the caller whether to keep the payload.
 */
package com.fenvetra.ee.agent.commonservices;

/**
 * Sends collected metrics, snapshots, events and statistics to the controller.
 */
public interface MetricsReporter {

    /**
     * @return false when the payload could not be sent and should be kept for a later try
     */
    boolean report(MetricsPayload payload);

    boolean isEnabled();
}
