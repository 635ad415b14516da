/*
 * Tests ExitCallCorrelator on both sides of correlation: building the outgoing exit point header
 * for an asynchronous call, and rejecting an incoming header that has nothing to correlate. Each
 * test first initializes the shared transaction monitor with stub channel and configuration
 * objects. The header test rewrites the correlator's static key table so that every key becomes a
 * marker holding its own index, and it puts the table back afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.fenvetra.ee.agent.appagent.kernel.Answering;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class ExitCallCorrelatorTest {

    @Test
    public void aHeaderWhoseListsEndWithItsExitCallSendsOneNamePerHop() throws Exception {
        startMonitor();
        // the header keys are blank in the correlator (hidden strings): each is named by its index here
        String[] keys = headerKeys();
        // The table is static and shared, so its entries are saved before they are overwritten and
        // are copied back in the finally block.
        String[] blank = keys.clone();
        for (int i = 0; i < keys.length; i++) {
            // For index 9 the marker is "|9=", so the value written after key 9 becomes a segment
            // such as "9=CUSTOM_ASYNC" that the split below can read.
            keys[i] = "|" + i + "=";
        }
        try {
            // the transaction came in through an asynchronous hop of this component ("orders")
            CallerChainEntry hop = new CallerChainEntry("12", "34", TransactionExitPointType.CUSTOM_ASYNC, "orders");
            hop.setName("caller");
            List<CallerChainEntry> chain = new ArrayList<CallerChainEntry>();
            chain.add(hop);
            TransactionContext transaction = new TransactionContext(new BusinessTransaction2(7L, null, null), AgentContext.getInstance());
            transaction.setExitCalls(chain);

            String header = ExitCallCorrelator.exitPointHeaderNamed(transaction, TransactionExitPointType.CUSTOM_ASYNC,
                    "CUSTOM_ASYNC", "orders", 1, true, false);

            Map<String, String> pairs = new HashMap<String, String>();
            // Splitting on the pipe gives segments such as "17=orders". The text before the first
            // equals sign is the key's index, and a segment with no such sign, or with it in first
            // place, such as the leading empty piece, is skipped.
            for (String pair : header.split("\\|")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    pairs.put(pair.substring(0, at), pair.substring(at + 1));
                }
            }
            // the reader takes one name for each hop of the detail list
            assertEquals("CUSTOM_ASYNC", pairs.get("9"));
            assertEquals("orders", pairs.get("17"));
            assertEquals("caller", pairs.get("15"));
        } finally {
            System.arraycopy(blank, 0, keys, 0, keys.length);
        }
    }

    @Test
    public void aHeaderWithoutExitPointListsCreatesNoTransaction() {
        startMonitor();
        // a header that carries no exit point name, type or detail list
        assertFalse(ExitCallCorrelator.processIncomingHeader("orders"));
    }

    /** A registered agent's channel and configuration, as the transaction monitor's start leaves them. */
    private static void startMonitor() {
        // The channel and the configuration manager are stubs built by Answering from the given
        // values.
        IConfigurationChannel channel = Answering.answering(IConfigurationChannel.class, "orders");
        TransactionMonitorService4.setAgentContext(AgentContext.getInstance());
        // The monitor is a shared singleton, so each test initializes it with its own context and
        // scheduler before it uses the correlator.
        TransactionMonitorService4.getTransactionMonitor().initialize(null, AgentContext.getInstance(), null, null,
                Answering.answering(IConfigManager.class, channel, "orders"), new BciEngineService(null), AgentConfiguration.getScheduler());
    }

    /**
     * Reads the correlator's private static string table by reflection. The array returned is the
     * live one, so writing to it changes the keys the correlator uses.
     */
    private static String[] headerKeys() throws Exception {
        Field strings = ExitCallCorrelator.class.getDeclaredField("encodedStrings");
        strings.setAccessible(true);
        return (String[]) strings.get(null);
    }
}
