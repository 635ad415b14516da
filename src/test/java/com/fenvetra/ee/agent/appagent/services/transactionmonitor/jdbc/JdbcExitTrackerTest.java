/*
 * Checks that a JDBC exit call attached to a result set, and reported to the snapshot while rows
 * are still being read, ends up with the final row count. The test makes a capturing transaction
 * with a snapshot the current one and lowers the snapshot threshold so every row is slow. It then
 * calls finishExit for three next calls and applyFlag with false, and expects one reported exit
 * call counting 3.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.junit.After;
import org.junit.Test;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.WovenClasses.unregistered;
import static org.junit.Assert.assertEquals;

public class JdbcExitTrackerTest {

    /**
     * Read when the test instance is made, before any test changes the static threshold, so that
     * it can be put back.
     */
    private final int threshold = SnapshotService4.thresholdMs;

    /**
     * The threshold, the tracker's state and the current transaction are static or shared, so they
     * are reset after each test to keep them from leaking into other tests.
     */
    @After
    public void leaveTheTransaction() {
        SnapshotService4.thresholdMs = threshold;
        JdbcExitTracker.reset();
        AgentContext.getInstance().clearCurrentTransaction();
    }

    @Test
    public void theExitCallThatReportsASlowIterationTakesItsFinalRowCountWhenTheResultSetCloses() throws Exception {
        TransactionMonitorService4.setAgentContext(AgentContext.getInstance());
        // what the transaction monitor's initialize would set: its configuration manager
        RunningKernel.set(TransactionMonitorService4.getTransactionMonitor(), TransactionMonitor.class, "configManager",
                unregistered(IConfigManager.class));
        TransactionContext transaction = new TransactionContext(new BusinessTransaction2(7L, null, null), AgentContext.getInstance());
        transaction.setCapturing(true);
        SnapshotContext snapshot = new SnapshotContext(transaction, "policy", null);
        transaction.setSnapshot(snapshot);
        AgentContext.getInstance().setCurrentTransaction(transaction);
        // every row read is past the threshold, so the first one reports the iteration
        SnapshotService4.thresholdMs = -1;
        // The same object is passed to every tracker call, which ties them all to one exit call.
        Object resultSet = new Object();

        JdbcExitTracker.attachExitCall(resultSet, new SnapshotExitCall());
        JdbcExitTracker.finishExit(resultSet, "ResultSet", "next");
        JdbcExitTracker.finishExit(resultSet, "ResultSet", "next");
        JdbcExitTracker.finishExit(resultSet, "ResultSet", "next");
        JdbcExitTracker.applyFlag(resultSet, false);

        // Only one call is reported although every next was slow, and its count is 3, the number
        // of rows read before applyFlag.
        SnapshotExitCall[] reported = snapshot.getExitCallData().getExitCalls();
        assertEquals(1, reported.length);
        assertEquals(3, reported[0].getCount());
    }
}
