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

    public MemoryCalculatorManager(Instrumentation instrumentation, AgentLogger logger,
                                   MemoryCalculatorFactory.CalculatorType type, MemoryLogWriter logWriter,
                                   MemoryObserver observer) {
        this.instrumentation = instrumentation;
        this.logger = logger;
        this.type = type;
        this.logWriter = logWriter;
    }

    public MemoryCalculatorControl getCalculator() {
        return calculator;
    }

    public ObjectSizer createSizer() {
        return MemoryCalculatorFactory.create(type, instrumentation, logger, logWriter, calculator);
    }
}
