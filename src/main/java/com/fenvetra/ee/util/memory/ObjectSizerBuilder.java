/*
 * Wraps one MemoryCalculatorManager, built from the instrumentation, logger, calculator type, log
 * writer and observer, and hands every sizer request to it.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.Instrumentation;

/** Builds a sizer with its own settings. */
public class ObjectSizerBuilder {

    /**
     * Made once in the constructor and shared by every build call on this builder.
     */
    private final MemoryCalculatorManager manager;

    public ObjectSizerBuilder(Instrumentation instrumentation, AgentLogger logger,
                              MemoryCalculatorFactory.CalculatorType type, MemoryLogWriter logWriter,
                              MemoryObserver observer) {
        this.manager = new MemoryCalculatorManager(instrumentation, logger, type, logWriter, observer);
    }

    public ObjectSizer build() {
        return manager.createSizer();
    }
}
