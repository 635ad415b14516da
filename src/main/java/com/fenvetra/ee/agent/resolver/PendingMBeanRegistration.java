/*
 * A single polling round is one collect call on the provider; the class has no instances and keeps
 * no state.
 */
package com.fenvetra.ee.agent.resolver;

/** One polling round of a metadata provider. */
final class PendingMBeanRegistration {

    private PendingMBeanRegistration() {
    }

    /** Lets the provider look for the items it does not have yet. */
    static void process(NamedExitCallCollector provider) {
        provider.collect();
    }
}
