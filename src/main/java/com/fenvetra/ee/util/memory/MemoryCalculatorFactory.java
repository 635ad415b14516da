/*
 * Turns the calculator type into the sizer's deep flag and builds the sizer with the given
 * collaborators; create is package-private and is reached through MemoryCalculatorManager.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.Instrumentation;

/** Makes the sizers memory monitoring measures objects with. */
public final class MemoryCalculatorFactory {

    /** How far a calculator follows an object's references. */
    public enum CalculatorType {
        /** The object alone. */
        SIMPLE,
        /** The object and every object it reaches. */
        ADVANCED
    }

    private MemoryCalculatorFactory() {
    }

    static ObjectSizer create(CalculatorType type, Instrumentation instrumentation, AgentLogger logger,
                              MemoryLogWriter logWriter, MemoryCalculatorControl settings) {
        // Only ADVANCED gives a deep sizer; SIMPLE and a null type give a shallow one.
        return new ObjectSizer(instrumentation, type == CalculatorType.ADVANCED, logger, logWriter, settings);
    }
}
