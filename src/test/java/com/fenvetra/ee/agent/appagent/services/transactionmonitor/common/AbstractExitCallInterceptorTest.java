/*
 * Checks that an exit call of a type marked snapshot-only gets null from onMethodBeginTracked when
 * the thread has only begun a POJO transaction. The test sets static state on
 * TransactionMonitorService4 and AgentContext. The @After method undoes the snapshot-only flag and
 * clears the transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.junit.After;
import org.junit.Test;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.WovenClasses.unregistered;
import static org.junit.Assert.assertNull;

public class AbstractExitCallInterceptorTest {

    @After
    public void leaveTheTransaction() {
        // Runs after each test, so the WEBSOCKET flag and the current transaction do not carry
        // over into other tests.
        TransactionMonitorService4.getTransactionMonitor().getExitPointConfig().setSnapshotOnly(TransactionExitPointType.WEBSOCKET, false);
        AgentContext.getInstance().clearCurrentTransaction();
    }

    @Test
    public void aSnapshotOnlyExitCallOnAThreadWithOnlyARecordIsSkipped() throws Exception {
        TransactionMonitorService4.setAgentContext(AgentContext.getInstance());
        // Writes an unregistered IConfigManager into the transaction monitor's configManager
        // field.
        RunningKernel.set(TransactionMonitorService4.getTransactionMonitor(), TransactionMonitor.class, "configManager", unregistered(IConfigManager.class));
        TransactionMonitorService4.getTransactionMonitor().getExitPointConfig().setSnapshotOnly(TransactionExitPointType.WEBSOCKET, true);
        // Begins a POJO transaction, passing null for the last two arguments.
        AgentContext.getInstance().beginTransaction(TransactionEntryPointType.POJO, BusinessTransactionType.POJO, null, null);

        // A null result means the exit call was skipped.
        assertNull(new ExitCallInterceptor().onMethodBeginTracked(new Object(), "Socket", "send", new Object[0], 0));
    }
}
