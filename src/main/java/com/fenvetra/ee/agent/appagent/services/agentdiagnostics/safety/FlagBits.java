/*
 * Bits count from 0 at the lowest. With all bits on (-1), isSet(-1, 3) is true, and set(-1, 3)
 * gives -9, which has bit 3 off.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * Status flags kept as bits of a short, each flag named by its bit position. A status starts with every bit on
 * ({@link ErrorBudgetService#defaultFlags}); setting a flag, once its limit is passed, turns its bit off, so a flag
 * {@link #isSet} while its limit is not passed.
 */
final class FlagBits {

    private FlagBits() {
    }

    static boolean isSet(short flags, short bit) {
        return (flags & (1 << bit)) != 0;
    }

    static short set(short flags, short bit) {
        return (short) (flags & ~(1 << bit));
    }
}
