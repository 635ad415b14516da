/*
 * Holds four on/off switches for service endpoint monitoring in volatile fields, so a value set on
 * one thread, such as on a property change, is seen by the threads that read it without locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

/**
 * The switches of the service endpoint monitoring that the transaction monitor service's properties turn.
 */
public class ServiceEndpointSettings {

    /**
     * Enabled, detection and discovery start on, while detail starts off because false is the
     * boolean default.
     */
    private volatile boolean enabled = true;
    private volatile boolean detectionEnabled = true;
    private volatile boolean discoveryEnabled = true;
    private volatile boolean detailEnabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDetectionEnabled() {
        return detectionEnabled;
    }

    public void setDetectionEnabled(boolean detectionEnabled) {
        this.detectionEnabled = detectionEnabled;
    }

    public boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public void setDiscoveryEnabled(boolean discoveryEnabled) {
        this.discoveryEnabled = discoveryEnabled;
    }

    public boolean isDetailEnabled() {
        return detailEnabled;
    }

    public void setDetailEnabled(boolean detailEnabled) {
        this.detailEnabled = detailEnabled;
    }

    /** The four switches, for the log. */
    public String getStatus() {
        // Example: with the defaults this yields enabled=true, detection=true, discovery=true,
        // detail=false, with each field read on its own.
        return "enabled=" + enabled + ", detection=" + detectionEnabled + ", discovery=" + discoveryEnabled
                + ", detail=" + detailEnabled;
    }
}
