/*
 * Holds constants for the socket rules, kept separate from the values the service reads from its
 * configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * The settings of the socket rules that are not read from the service's configuration.
 */
final class SocketRuleConfig {

    // The first commit hides the agent's names (system properties, class names), so these are left blank.
    /** The system property that enables the socket rules when the configuration does not. */
    static final String ENABLED_PROPERTY = "";

    /** The classes kept out of the socket instrumentation. */
    static final String[] EXCLUDED_CLASSES = new String[0];

    /**
     * Private, so the class is never instantiated and serves only its static fields.
     */
    private SocketRuleConfig() {
    }
}
