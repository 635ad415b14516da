/*
 * Builds every sizer from the same instrumentation, logger, type and log writer, and hands each
 * one the single control this manager owns. That way the per-minute quota, the exclusions and the
 * given-up ids hold across all sizers. limit and window are read when a sizer is made.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.Instrumentation;

/** Holds the settings of memory monitoring and hands out sizers that follow them. */
public class MemoryCalculatorManager {

    private final Instrumentation instrumentation;
    private final AgentLogger logger;
    private final MemoryCalculatorFactory.CalculatorType type;
    private final MemoryLogWriter logWriter;
    private final MemoryCalculatorControl calculator = new MemoryCalculatorControl();
    private volatile int limit;
    private volatile int window;

    public MemoryCalculatorManager(Instrumentation instrumentation, AgentLogger logger,
                                   MemoryCalculatorFactory.CalculatorType type, MemoryLogWriter logWriter,
                                   MemoryObserver observer) {
        this.instrumentation = instrumentation;
        this.logger = logger;
        this.type = type;
        this.logWriter = logWriter;
    }

    /**
     * The live control: settings changed on it also take effect for sizers already handed out.
     */
    public MemoryCalculatorControl getCalculator() {
        return calculator;
    }

    /** The most objects one measurement of a sizer handed out visits (0: no bound). */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** The most elements of one array, collection or map a sizer handed out visits (0: no bound). */
    public void setWindow(int window) {
        this.window = window;
    }

    public ObjectSizer createSizer() {
        ObjectSizer sizer = MemoryCalculatorFactory.create(type, instrumentation, logger, logWriter, calculator);
        // Copied now, so a later setLimit or setWindow reaches only sizers created after it.
        sizer.setLimit(limit);
        sizer.setWindow(window);
        return sizer;
    }
}
