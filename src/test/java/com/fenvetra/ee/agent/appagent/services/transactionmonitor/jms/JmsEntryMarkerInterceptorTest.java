/*
 * Checks how JmsEntryMarkerInterceptor handles nested receive calls on one consumer: ending the
 * inner call must leave in place the transaction that the outer call registered. The monitor's
 * context and its configuration manager are set first, the manager through a private field, so the
 * interceptor can reach them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorLocator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import org.junit.Test;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.WovenClasses.unregistered;
import static org.junit.Assert.assertTrue;

public class JmsEntryMarkerInterceptorTest {

    @Test
    public void theEndOfANestedReceiveLeavesTheOuterCallsRegistration() throws Exception {
        TransactionMonitorService4.setAgentContext(AgentContext.getInstance());
        // what the transaction monitor's initialize would set: its configuration manager
        RunningKernel.set(TransactionMonitorService4.getTransactionMonitor(), TransactionMonitor.class, "configManager",
                unregistered(IConfigManager.class));
        JmsEntryMarkerInterceptor interceptor = new JmsEntryMarkerInterceptor();
        Object consumer = new Object();

        Object outer = interceptor.onMethodBeginTracked(consumer, "Consumer", "receive", new Object[0], 0);
        // The second begin on the same consumer happens while the outer call is still open.
        Object inner = interceptor.onMethodBeginTracked(consumer, "Consumer", "receive", new Object[0], 0);
        interceptor.onMethodEndTracked(consumer, null, "Consumer", "receive", new Object[0], null, inner, 0);

        // Only the inner call has ended. The outer begin must have returned a tracking object, and
        // the current transaction context must still be registered.
        assertTrue(outer != null
                && TransactionMonitorLocator.getMonitor().getTransactionContext().isRegistered());
    }
}
