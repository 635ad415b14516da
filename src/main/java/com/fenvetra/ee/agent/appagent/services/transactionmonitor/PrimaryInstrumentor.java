/*
 * Holds an instrumentation context and, when apply is called, registers the naming rules of a
 * TransactionRulesRegistrar against that context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/** Applies the transaction monitor's naming lookup rules (those of {@link TransactionRulesRegistrar}) to the engine. */
class PrimaryInstrumentor {
    private final InstrumentationContext bciEngine;

    PrimaryInstrumentor(InstrumentationContext bciEngine) {
        this.bciEngine = bciEngine;
    }

    void apply() {
        // Each call builds a new registrar, and always passes null as the second argument of
        // registerRules.
        new TransactionRulesRegistrar().registerRules(bciEngine, null);
    }
}
