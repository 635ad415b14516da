/*
 * Checks that a transaction monitor and the kernel's store work together. Before each test, the
 * shared AgentContext gets an exit point recorder that writes into this test's store and counts
 * the periods it begins. The monitor is then started on the store's config notifier and given a
 * config manager proxy. An ended transaction's record is pushed through
 * TransactionMonitor.onTransactionEnd. The tests then either run one period and read the request,
 * or take the store's metrics directly.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AverageAsyncProcessingTimeCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetric;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.rest.RestElement;
import com.fenvetra.ee.rest.controller.request.BaseRequest;
import com.fenvetra.ee.rest.controller.request.MetricRequest;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.fenvetra.ee.agent.appagent.kernel.Answering.answering;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A transaction's metrics reach the period's payload: the transaction monitor reports the record of an ended
 * transaction through its metric reporters to the kernel's metric side, the period hands them to the metric request,
 * and the completed generation begins the recorder's next period. The kernel's metric side is handed to the
 * transaction monitor's exit point recorder as the kernel gives it at the agent's start.
 */
public class TransactionMetricsPeriodTest {

    private final AgentContextImpl metrics = new AgentContextImpl(null, null);
    /**
     * A channel with no answers: booleans are true except isStopReportingData, numbers are 0 and
     * objects are null.
     */
    private final IConfigurationChannel channel = answering(IConfigurationChannel.class);
    /**
     * A one-slot array, so that the anonymous recorder can add to a counter the test reads.
     */
    private final int[] periodsBegun = {0};

    @Before
    public void handTheKernelsMetricSideToTheTransactionMonitor() throws Exception {
        AgentContext context = AgentContext.getInstance();
        Field recorder = AgentContext.class.getDeclaredField("exitPointMetricsRecorder");
        recorder.setAccessible(true);
        // The recorder is swapped in through reflection. Its subclass counts beginMetrics calls
        // before doing the usual work.
        recorder.set(context, new ExitPointMetricsRecorder(metrics, context) {
            public void beginMetrics() {
                periodsBegun[0]++;
                super.beginMetrics();
            }
        });
        // Starting the monitor on the store's config notifier is what the test counts on to begin
        // the recorder's next period after a report. One report must give exactly one
        // beginMetrics.
        TransactionMonitorService4.getTransactionMonitor().startMetricReporting(context, metrics.getConfigNotifier());
        // the component the recorder's total is named by is read through the monitor's configuration
        RunningKernel.set(TransactionMonitorService4.getTransactionMonitor(), TransactionMonitor.class, "configManager",
                answering(com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager.class, channel));
    }

    /** A transaction of the business transaction "checkout" whose record times its asynchronous work in the given counter. */
    private static TransactionContext transaction(AverageAsyncProcessingTimeCounter counter, CallerChainEntry... components) {
        BusinessTransaction2 checkout = new BusinessTransaction2(7L, TransactionEntryPointType.POJO, "checkout", null,
                null, null);
        // The inner proxy answers with the business transaction and an empty list. A method typed
        // Object gets checkout, because checkout is listed first.
        TransactionContext2 record = new TransactionContext2(
                answering(TransactionContext.class, checkout, new ArrayList<Object>()), false, false, "checkout");
        record.setCallStats(counter);
        record.setExitCalls(new ArrayList<CallerChainEntry>(Arrays.asList(components)));
        // The outer proxy returns the record from every method whose return type the record fits.
        return answering(TransactionContext.class, record);
    }

    @Test
    public void anEndedTransactionsMetricsGoOutWithThePeriodAndTheRecorderBeginsTheNext() {
        // The counter starts 5 ms in the past, so the time it measures is at least 5.
        AverageAsyncProcessingTimeCounter counter = new AverageAsyncProcessingTimeCounter(System.currentTimeMillis() - 5L, "checkout", channel);
        counter.enable();
        // The second test shows that without this adjustCounter(-1) an ended transaction reports
        // nothing.
        counter.adjustCounter(-1);
        TransactionMonitor.onTransactionEnd(transaction(counter));

        final List<MetricRequest> requests = new ArrayList<MetricRequest>();
        AppAgentMetricSender sender = new AppAgentMetricSender(channel,
                new LoggerAdapter(Logger.getLogger(TransactionMetricsPeriodTest.class.getName())), Integer.MAX_VALUE,
                null, null) {
            protected MetricRequest createMetricRequest() {
                MetricRequest request = super.createMetricRequest();
                requests.add(request);
                return request;
            }
        };
        // No transient reporter is needed, because only the period runs.
        new AgentRuntime(metrics, new MetricAggregator(channel), sender, null).report();

        List<RestElement> sent = ((BaseRequest) requests.get(0)).getElements();
        // The only element is the counter's metric.
        assertEquals(1, sent.size());
        // The single report began exactly one new recorder period.
        assertEquals(1, periodsBegun[0]);
    }

    @Test
    public void aTransactionIsReportedOnlyOnceNoPartOfItIsStillRunningUnderItsCallersName() {
        AverageAsyncProcessingTimeCounter counter = new AverageAsyncProcessingTimeCounter(System.currentTimeMillis() - 5L, "checkout", channel);
        counter.enable();
        // Enabled but not adjusted, the counter adds no metric when the transaction ends.
        TransactionMonitor.onTransactionEnd(transaction(counter));
        assertTrue(metrics.takeMetrics().isEmpty());

        counter.adjustCounter(-1);
        // The caller chain has a named "web" entry and a second entry with no type. The metric is
        // named from "frontend".
        CallerChainEntry caller = new CallerChainEntry("1", "web");
        caller.setName("frontend");
        TransactionMonitor.onTransactionEnd(transaction(counter, caller, new CallerChainEntry("2", null)));
        AgentContextImpl.ReportedMetric reported = metrics.takeMetrics().get(0);
        // The value is at least 5 because the counter's start time was set 5 ms back.
        assertTrue(reported.getValue() >= 5L);
        // The expected name is built the same way the monitor builds it, using the caller's name
        // and the average async processing time type.
        assertEquals(new TransactionMetric(0L, "frontend", BTPerformanceCounterType.AVERAGE_ASYNC_PROCESSING_TIME)
                .toMetric().getName(), reported.getName());
    }
}
