/*
 * Single shared filter that accepts an exit point only when both its type and name are non-null
 * and the flag for that type in TransactionMonitorService4.exitPointEnabled is set. matches runs
 * the same test.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/** Tells whether the metrics of an exit point are kept by its name: its exit point type must be enabled. */
public final class TransactionFilter implements ExitPointFilter {

    private static final TransactionFilter INSTANCE = new TransactionFilter();

    private TransactionFilter() {
    }

    public static TransactionFilter getInstance() {
        return INSTANCE;
    }

    public boolean accepts(TransactionExitPointType exitPointType, String name) {
        // The array is indexed by the enum ordinal, so it needs a slot for every
        // TransactionExitPointType. The null checks run first, so a null type never reaches
        // ordinal.
        return exitPointType != null && name != null && TransactionMonitorService4.exitPointEnabled[exitPointType.ordinal()];
    }

    public boolean matches(TransactionExitPointType exitPointType, String name) {
        return accepts(exitPointType, name);
    }
}
