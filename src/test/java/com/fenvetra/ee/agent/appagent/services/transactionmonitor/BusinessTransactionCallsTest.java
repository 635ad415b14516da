/*
 * Runs an asynchronous business transaction through a started transaction monitor and checks the
 * calls-per-minute metric it reports. The kernel from RunningKernel.start() supplies the metric
 * registry read at the end and the config notifier used for reporting. The monitor is initialized,
 * then starts metric reporting, then is wrapped in a TransactionAgent that becomes the static
 * transactionAgentApi the monitor service exposes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SessionKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionAgent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetric;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.Test;

import java.util.Map;

import static com.fenvetra.ee.agent.appagent.kernel.Answering.answering;
import static org.junit.Assert.assertEquals;

/**
 * An asynchronous transaction whose correlation carries the stats of its entry point is one call of its business
 * transaction when it ends.
 */
public class BusinessTransactionCallsTest {

    @Test
    public void anAsyncTransactionWithEntryPointStatsCountsOneCall() throws Exception {
        IConfigurationChannel channel = answering(IConfigurationChannel.class, "orders");
        IConfigManager configManager = answering(IConfigManager.class, channel, "orders");
        Map<String, long[]> reported = RunningKernel.start().getMetricRegistry();
        AgentContext context = AgentContext.getInstance();
        TransactionMonitorService4.setAgentContext(context);
        TransactionMonitorService4.getTransactionMonitor().initialize(null, context, null,
                RunningKernel.allocate(SnapshotService4.class), configManager, new BciEngineService(null), AgentConfiguration.getScheduler());
        TransactionMonitorService4.getTransactionMonitor().startMetricReporting(context, RunningKernel.start().getConfigNotifier());
        TransactionAgent api = new TransactionAgent(configManager, AgentConfiguration.getScheduler(), 0, 0,
                TransactionMonitorService4.getTransactionMonitor());
        TransactionMonitorService4.transactionAgentApi = api;

        api.beginOriginatingTransaction("checkout", "order-1");
        // The transaction just begun is looked up in the current thread's context by the same id,
        // order-1.
        TransactionContext transaction = api.getThreadContext().lookup(new SessionKey("order-1", false));
        // what a hand-off of the transaction's work to another thread gives its correlation
        TransactionUtils2.resolveOptionalTransaction(true, transaction, transaction.getCorrelation(),
                Logger.getLogger(BusinessTransactionCallsTest.class.getName()), new AsyncTransactionConfigManager(channel));
        // Ending the transaction by the same id records it against its business transaction, which
        // the calls metric is expected to show exactly once.
        api.endOriginatingTransaction("order-1");

        // The metric name is taken from a CALLS_PER_MIN TransactionMetric rather than written out,
        // so the lookup follows however the name is formed. Index 1 of the reported long array is
        // the value checked as 1.
        String calls = new TransactionMetric(0L, null, BTPerformanceCounterType.CALLS_PER_MIN).toMetric().getName();
        assertEquals(1L, reported.get(calls)[1]);
    }
}
