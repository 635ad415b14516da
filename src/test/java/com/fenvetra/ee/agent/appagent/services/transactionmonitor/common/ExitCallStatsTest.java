/*
 * Records two JDBC exit calls that have no component and reads their statistics back by exit point
 * type and backend name. Index 0 counts the calls, so the single orders call gives 1. Index 1
 * holds the 7 passed with stock. Index 2 is 1 for stock, whose following flag was true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class ExitCallStatsTest {

    @Test
    public void callsWithoutComponentAreCountedByBackendName() {
        ExitCallStats stats = new ExitCallStats();
        stats.recordExitCall(null, (List) null, null, TransactionExitPointType.JDBC, "orders", false, 5, false, false, null, false);
        stats.recordExitCall(null, (List) null, null, TransactionExitPointType.JDBC, "stock", false, 7, true, false, null, false);

        assertEquals(1L, stats.get(TransactionExitPointType.JDBC, "orders")[0]);
        assertEquals(7L, stats.get(TransactionExitPointType.JDBC, "stock")[1]);
        assertEquals(1L, stats.get(TransactionExitPointType.JDBC, "stock")[2]);
    }
}
