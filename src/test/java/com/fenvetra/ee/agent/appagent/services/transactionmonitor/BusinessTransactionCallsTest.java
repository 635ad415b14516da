package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetric;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Map;

import static com.fenvetra.ee.agent.appagent.kernel.Answering.answering;
import static org.junit.Assert.assertEquals;

/**
 * The calls an entry point's stats count for ended transactions reach the kernel's metric side under the metric of
 * their business transaction, named by its id as the controller names it, whenever the transactions end.
 */
public class BusinessTransactionCallsTest {

    private static void endTransaction(BusinessTransaction2 businessTransaction, ExitStats stats) {
        TransactionContext2 record = new TransactionContext2(
                answering(TransactionContext.class, businessTransaction, new ArrayList<Object>()), false, false, "checkout");
        record.setExitStats(stats);
        TransactionMonitor.onTransactionEnd(answering(TransactionContext.class, record));
    }

    private static String callsOf(long businessTransactionId) {
        return new TransactionMetric(businessTransactionId, null, BTPerformanceCounterType.CALLS_PER_MIN).toMetric().getName();
    }

    @Test
    public void transactionsOfOneBusinessTransactionCountIntoItsOneMetric() throws Exception {
        com.fenvetra.ee.agent.appagent.kernel.AgentContext kernelMetrics = RunningKernel.start();
        TransactionMonitorService4.getTransactionMonitor().startMetricReporting(AgentContext.getInstance(), kernelMetrics.getConfigNotifier());
        ExitStats stats = new ExitStats("checkout", TransactionEntryPointType.POJO, answering(IConfigurationChannel.class));
        BusinessTransaction2 checkout = new BusinessTransaction2(7L, null, null);
        endTransaction(checkout, stats);
        Thread.sleep(2L);
        endTransaction(checkout, stats);
        endTransaction(new BusinessTransaction2(8L, null, null), stats);

        Map<String, long[]> reported = kernelMetrics.getMetricRegistry();
        assertEquals(2L, reported.get(callsOf(7L))[1]);
        assertEquals(1L, reported.get(callsOf(8L))[1]);
    }
}
