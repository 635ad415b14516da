/*
 * Fixes a counter's exit point metric to the CUSTOM type, with the given name used both as the
 * type name and as the exit point name, and false for the last flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/** The metric of the calls to a custom exit point, which its own name alone identifies. */
public class ExitPointCallMetric extends ExitPointMetric {

    public ExitPointCallMetric(long counterId, String label, BTPerformanceCounterType counterType, String name) {
        super(counterId, label, counterType, TransactionExitPointType.CUSTOM, name, name, false);
    }
}
