/*
 * Checks that an ExitCallRegistry drops its unresolved exit calls when the transaction monitor's
 * development mode changes. The test registers one unresolved HTTP call, flips the mode twice so
 * that it ends where it began, and then expects no unresolved calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointMatchers;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class ExitCallRegistryTest {

    @Test
    public void switchingDevelopmentModeDropsTheUnresolvedCalls() {
        ExitCallRegistry registry = new ExitCallRegistry(AgentContext.getInstance(), ExitPointMatchers.defaultFilter());
        registry.registerUnresolved(new ExitCallInfo(TransactionExitPointType.HTTP, Collections.singletonMap("host", "orders")));
        assertTrue(registry.hasUnresolved());

        TransactionMonitor monitor = TransactionMonitorService4.getTransactionMonitor();
        // Each toggle is a change, and the second one restores the shared monitor's mode for later
        // tests.
        monitor.setDevelopmentMode(!monitor.isDevelopmentMode());
        monitor.setDevelopmentMode(!monitor.isDevelopmentMode());

        assertFalse(registry.hasUnresolved());
    }
}
