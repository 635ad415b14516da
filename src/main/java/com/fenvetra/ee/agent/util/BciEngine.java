package com.fenvetra.ee.agent.util;

/** The bytecode-instrumentation engine a kernel creates. */
public interface BciEngine {
}
