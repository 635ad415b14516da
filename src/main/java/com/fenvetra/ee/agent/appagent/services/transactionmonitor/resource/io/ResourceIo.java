/*
 * Holds the instrumentation context given at construction and, on start, asks it to apply its
 * pending changes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/**
 * Brings the classes already loaded under the transaction monitor's instrumentation: when started, the engine
 * instruments again every loaded class that the bindings registered so far match.
 */
public class ResourceIo {

    private final InstrumentationContext context;

    public ResourceIo(InstrumentationContext context) {
        this.context = context;
    }

    public void start() {
        // A null or disabled context makes start do nothing.
        if (context != null && !context.isDisabled()) {
            context.applyChanges();
        }
    }
}
