/*
 * Checks that a POJO business transaction found by name takes the id of a business transaction
 * already loaded into the agent context's registry. The monitor is started the same way as in
 * BusinessTransactionCallsTest, with answering proxies for configuration and a SnapshotService4
 * allocated through RunningKernel.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoBusinessTransactionDefinition;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import org.junit.Test;

import java.util.Collections;

import static com.fenvetra.ee.agent.appagent.kernel.Answering.answering;
import static org.junit.Assert.assertEquals;

/**
 * A call discovery names after a business transaction the controller registered earlier belongs to that registered
 * business transaction.
 */
public class RegisteredBusinessTransactionTest {

    @Test
    public void discoveryGivesTheRegisteredTransactionOfItsName() throws Exception {
        IConfigurationChannel channel = answering(IConfigurationChannel.class, "orders");
        IConfigManager configManager = answering(IConfigManager.class, channel, "orders");
        RunningKernel.start();
        AgentContext context = AgentContext.getInstance();
        TransactionMonitorService4.setAgentContext(context);
        TransactionMonitorService4.getTransactionMonitor().initialize(null, context, null,
                RunningKernel.allocate(SnapshotService4.class), configManager, new BciEngineService(null), AgentConfiguration.getScheduler());
        // the controller's configuration lists the business transaction it registered under id 7
        BusinessTransaction registered = new BusinessTransaction("checkout", TransactionEntryPointType.POJO, 0L);
        registered.setId(7L);
        // Loading a one-element list puts "checkout" with the id 7 set by setId into the registry
        // before any discovery runs.
        context.getBusinessTransactionRegistry().loadTransactions(Collections.singletonList(registered));

        // createTransaction looks up the name "checkout". An id of 7 on the result shows that the
        // registered entry was used rather than a new one made.
        BusinessTransaction2 transaction = new PojoBusinessTransactionDefinition(context).createTransaction("checkout", null, false);
        assertEquals(7L, transaction.getId());
    }
}
