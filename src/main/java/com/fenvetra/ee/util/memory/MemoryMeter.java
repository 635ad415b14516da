/*
 * Builds a new sizer for every measurement, with no log writer and no control, so no quota,
 * exclusion or giving up applies. limit and window stay 0, so a deep measurement walks the whole
 * reachable graph.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.Instrumentation;

/** Measures the memory an object takes: the object alone, or with everything it reaches when deep. */
public class MemoryMeter {

    private final Instrumentation instrumentation;
    private final AgentLogger logger;
    private boolean deep;

    public MemoryMeter(Instrumentation instrumentation, AgentLogger logger) {
        this.instrumentation = instrumentation;
        this.logger = logger;
    }

    public void setDeep(boolean deep) {
        this.deep = deep;
    }

    public long measure(Object o) {
        return new ObjectSizer(instrumentation, deep, logger, null, null).measure(o);
    }
}
