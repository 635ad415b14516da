/*
 * A static volatile flag behind a private constructor; isActive reads it, so every thread sees its
 * latest value.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

/**
 * Whether a diagnostics report is wanted: while it is, the diagnostics task records what it collects instead of
 * dropping it.
 */
final class PendingMBeanRegistration {

    private static volatile boolean active;

    private PendingMBeanRegistration() {
    }

    static boolean isActive() {
        return active;
    }
}
