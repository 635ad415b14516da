/*
 * Holds an instrumentation context and, when apply is called, passes it to the static
 * MatchRuleRegistrar.addMatchRules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/** Applies the transaction monitor's match conditions (those of {@link MatchRuleRegistrar}) to the engine. */
class SecondaryInstrumentor {
    private final InstrumentationContext bciEngine;

    SecondaryInstrumentor(InstrumentationContext bciEngine) {
        this.bciEngine = bciEngine;
    }

    void apply() {
        // Nothing here prevents repeated calls; every apply adds the match rules again.
        MatchRuleRegistrar.addMatchRules(bciEngine);
    }
}
