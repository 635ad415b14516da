/*
 * Wraps one AtomicCounter that starts at 0; increment returns what the counter's increment gives,
 * and getStats exposes the counter itself.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.util.spi.AtomicCounter;

/**
 * How often one error occurred within one batch.
 */
class ErrorCounter {
    private final AtomicCounter stats = new AtomicCounter(0);

    int increment() {
        return stats.increment();
    }

    AtomicCounter getStats() {
        return stats;
    }
}
