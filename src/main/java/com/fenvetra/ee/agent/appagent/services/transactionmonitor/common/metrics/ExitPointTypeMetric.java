/*
 * Builds an exit point metric for a counter, with false for the last flag. The exit point type's
 * name goes to the parent before the exit point's own name, the reverse of this constructor's
 * argument order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/** The metric of the calls to an exit point, named by its type name and the exit point's name. */
public class ExitPointTypeMetric extends ExitPointMetric {

    public ExitPointTypeMetric(long counterId, String label, BTPerformanceCounterType counterType, String name,
                               TransactionExitPointType exitPointType, String typeName) {
        super(counterId, label, counterType, exitPointType, typeName, name, false);
    }
}
