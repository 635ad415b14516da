/*
 * Keeps one shared slot for the instrumentation context; the field is volatile, so a context
 * registered on one thread is seen by readers on others, it reads null until register is first
 * called, and a later register replaces the earlier value.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/**
 * Holds the instrumentation service the JMX service found started, for the parts that instrument the server.
 */
public class ServerRegistry {

    private volatile InstrumentationContext instrumentationContext;

    public void register(InstrumentationContext instrumentationContext) {
        this.instrumentationContext = instrumentationContext;
    }

    public InstrumentationContext getInstrumentationContext() {
        return instrumentationContext;
    }
}
