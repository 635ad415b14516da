/*
 * Applies the primary and then the secondary instrumentor to the engine given at construction,
 * unless that engine reports itself disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

public class TransactionInstrumentationInstaller {
    private InstrumentationContext bciEngine;
    public TransactionInstrumentationInstaller(InstrumentationContext bciEngine) {
        this.bciEngine = bciEngine;
    }

    public void install() {
        // A disabled engine gets neither instrumentor.
        if (bciEngine.isDisabled()) return;

        new PrimaryInstrumentor(bciEngine).apply();
        new SecondaryInstrumentor(bciEngine).apply();
    }
}
