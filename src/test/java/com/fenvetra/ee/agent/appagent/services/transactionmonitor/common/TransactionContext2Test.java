/*
 * Tests how transaction contexts are made for calls that arrive with a caller chain. Before each
 * test the transaction monitor is initialized against the shared AgentContext, with a channel and
 * configuration manager answering for the component orders, an engine built on null and the
 * agent's scheduler. Both tests build a chain with one JMS hop whose second value is the tier id
 * and whose fifth is orders.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.fenvetra.ee.agent.appagent.kernel.Answering;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class TransactionContext2Test {

    /** A registered agent's channel and configuration, as the transaction monitor's start leaves them. */
    @Before
    public void startTheTransactionMonitor() {
        IConfigurationChannel channel = Answering.answering(IConfigurationChannel.class, "orders");
        TransactionMonitorService4.setAgentContext(AgentContext.getInstance());
        TransactionMonitorService4.getTransactionMonitor().initialize(null, AgentContext.getInstance(), null, null,
                Answering.answering(IConfigManager.class, channel, "orders"), new BciEngineService(null), AgentConfiguration.getScheduler());
    }

    @Test
    public void aCallerThatSentItsTransactionsNameAndNoIdIsContinued() {
        List<String> names = new ArrayList<String>();
        names.add("checkout");
        List<String> none = new ArrayList<String>();
        List<CallerChainEntry> chain = new ArrayList<CallerChainEntry>();
        chain.add(new CallerChainEntry("12", "34", "56", TransactionExitPointType.JMS, "orders"));

        // Six lists are passed: the transaction name checkout as a one-element list and five empty
        // ones, together with the chain. A non-null result means a context was made for the
        // incoming call.
        Object continued = AgentContext.getInstance().createTransactionContext(names, none, none, none,
                none, none, BusinessTransactionType.POJO, TransactionEntryPointType.POJO, chain);
        assertNotNull(continued);
    }

    @Test
    public void copiedCallerChainKeepsTheTierOfEachHop() throws Exception {
        List<CallerChainEntry> chain = new ArrayList<CallerChainEntry>();
        chain.add(new CallerChainEntry("12", "34", "56", TransactionExitPointType.JMS, "orders"));
        // The chain set here as exit calls is what the TransactionContext2 constructor copies into
        // its components, as the read of getComponents below shows.
        TransactionContext transaction = new TransactionContext(AgentContext.getInstance().getOverflowTransactions()
                .createTemporaryTransaction("orders", BusinessTransactionType.POJO, false), AgentContext.getInstance());
        transaction.setExitCalls(chain);

        CallerChainEntry copied = new TransactionContext2(transaction, false, true, "activity").getComponents().get(0);
        // The hop was built as 12, 34, 56, JMS, orders, so the tier id is its second value and the
        // exit point name its fifth; the copy keeps both.
        assertEquals("34", copied.getTierId());
        assertEquals("orders", copied.getExitPointName());
    }
}
