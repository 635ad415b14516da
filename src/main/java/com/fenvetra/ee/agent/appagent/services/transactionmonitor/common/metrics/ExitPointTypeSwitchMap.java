/*
 * Table indexed by enum ordinal and sized to all exit point types. CUSTOM maps to case 1, and
 * every other type keeps the array's default of 0, including types added to the enum later.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/** The case numbers of the exit point types in the switch of {@link ExitPointMetricsRecorder}; 0 for the others. */
final class ExitPointTypeSwitchMap {
    static final int[] ordinalCases = new int[TransactionExitPointType.values().length];

    static {
        ordinalCases[TransactionExitPointType.CUSTOM.ordinal()] = 1;
    }

    private ExitPointTypeSwitchMap() {
    }
}
