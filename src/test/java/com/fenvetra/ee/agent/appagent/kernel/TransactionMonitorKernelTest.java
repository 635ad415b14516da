/*
 * Checks that TransactionMonitorKernel.initExitPointHandlers fills arrays owned by the caller.
 * Entry point handlers go in one array and backend configurables in the other, each at the ordinal
 * of its type.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EjbEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsMonitoringConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.NamedExitCallCollector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The kernel hands each entry point of the transaction monitor to its slot, then the exit points. */
public class TransactionMonitorKernelTest {

    @Test
    public void registersTheEntryAndExitPointsInTheirSlots() {
        // Both arrays are sized by the number of enum values, so every type has a slot at its
        // ordinal.
        EntryPointDelegate[] entryPoints = new EntryPointDelegate[TransactionEntryPointType.values().length];
        BackendConfigurable[] exitPoints = new BackendConfigurable[TransactionExitPointType.values().length];
        // The keyed map starts empty, and the shared AgentContext instance is passed in.
        new TransactionMonitorKernel().initExitPointHandlers(entryPoints, exitPoints,
                new ConcurrentKeyedMap<String, BackendConfigurable>(), AgentContext.getInstance());
        assertTrue(entryPoints[TransactionEntryPointType.SERVLET.ordinal()] instanceof ServletTransactionMonitor);
        assertTrue(entryPoints[TransactionEntryPointType.EJB.ordinal()] instanceof EjbEntryPoint);
        assertTrue(entryPoints[TransactionEntryPointType.POJO.ordinal()] instanceof NamedExitCallCollector);
        assertTrue(entryPoints[TransactionEntryPointType.JMS.ordinal()] instanceof JmsTransactionMonitor);
        assertTrue(exitPoints[TransactionExitPointType.JMS.ordinal()] instanceof JmsMonitoringConfigurator);
        // For JDBC only the presence of a handler is checked, not its class.
        assertTrue(exitPoints[TransactionExitPointType.JDBC.ordinal()] != null);
    }
}
