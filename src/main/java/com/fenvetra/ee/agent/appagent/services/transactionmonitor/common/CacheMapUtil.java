/*
 * Tracks the timing of one transaction context and, when it finishes, feeds the elapsed time and
 * thread statistics into the business transaction's metric aggregators and into the agent-wide web
 * and business-transaction metrics. The constructor takes the business transaction and caller
 * chain from the context and builds a TransactionClock over them. start stores the start time, and
 * finishTransaction later subtracts that start time and any thread-timer time from the current
 * time. finishTransaction then records thread statistics, passes the time to the clock and calls
 * complete, which counts the call, records response time, classifies it against thresholds and
 * records response size. The agent state is created lazily under a lock on this object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadTimer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMetricsSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.PercentileMetricsAggregator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ThresholdSource;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CacheMapUtil
{
    private static final int DEFAULT_COUNT = 1;
    private final TransactionContext context;
    private final BusinessTransaction2 businessTransaction;
    private final List<CallerChainEntry> callerChain;
    /**
     * Built once in the constructor; computeElapsed calls prepare on it, finishTransaction calls
     * record with the elapsed time, and finish calls finish.
     */
    private final TransactionClock monitor;
    /**
     * Set by initialize or setStartTime and used as the base of computeElapsed, so it must come
     * from the same clock as AgentIdentity.currentTime.
     */
    private long startTime;
    private int elapsedTime;
    /**
     * Numeric form of the context's correlation value; it stays 0 until a value parses, and
     * finishTransaction logs async details only when it is positive.
     */
    private long parsedValue;
    private final AgentContext agentContext;
    /**
     * Null until getAgentState first runs; isStateActive treats null as inactive.
     */
    private AgentState agentState;
    private static Logger logger;
    /**
     * Message fragments decoded at class load; the logging calls below pick them by index.
     */
    private static final String[] strings = {decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars(""))};

    /**
     * The context must not be null, because its getters are called here without a check.
     */
    public CacheMapUtil(TransactionContext context)
    {
        this.context = context;
        this.businessTransaction = context.getBusinessTransaction();
        this.callerChain = context.getCallerChain();
        this.agentContext = TransactionMonitorService4.getAgentContext();
        this.monitor = new TransactionClock(this.agentContext, this.businessTransaction, context, this.callerChain);
    }

    /**
     * Stores the start time and parses the correlation value as a long, so "42" sets parsedValue
     * to 42; then starts an end-user-monitoring entry point when that service is active.
     */
    private void initialize(ExitPointType type, long startTime)
    {
        this.startTime = startTime;
        if (this.context != null)
        {
            String xcorr = this.context.getCorrelationValue();
            // A null correlation value skips parsing, leaving parsedValue at its previous value,
            // which is 0 on a fresh instance.
            if (xcorr != null)
                try
                {
                    this.parsedValue = Long.parseLong(xcorr);
                }
                catch (NumberFormatException e)
                {
                    // A value that is not a number is logged with the raw text, and parsedValue
                    // keeps its prior value.
                    logger.error(String.format(strings[6], new Object[] { e, xcorr }), e);
                }
        }
        // Needs both an active end-user-monitoring service and a business transaction, because the
        // entry point type is read from the transaction.
        if (EumConfigService.getInstance().isActive() && this.businessTransaction != null)
            this.agentContext.getEumContext().startEntryPoint(this.businessTransaction.getEntryPointType());
    }

    public void start(ExitPointType type)
    {
        // Uses the same time source that computeElapsed reads, so the subtraction there compares
        // like with like.
        long now = AgentIdentity.currentTime();
        initialize(type, now);
    }

    public void finish()
    {
        this.monitor.finish();
    }

    /**
     * When a current record exists, resets the start time from that record's timestamp and, if
     * AgentFlags.branchFlag is 0, returns without logging; otherwise, or with no record, logs the
     * warning with the reason.
     */
    public void handleWarning(String reason)
    {
        TransactionRecord tr = this.agentContext.getCurrentRecord();
        if (tr != null)
        {
            initialize(tr.getCorrelation(), tr.getTimestamp());
            if (AgentFlags.branchFlag == 0)
            {
                return;
            }
        }
        logger.warn(strings[0] + reason + "");
    }

    public long getStartTime()
    {
        return this.startTime;
    }

    /** The timer's reading now. */
    public long getTimestamp()
    {
        return AgentIdentity.currentTime();
    }

    public int getElapsedTime()
    {
        return this.elapsedTime;
    }

    public void setElapsedTime(int elapsedTime)
    {
        this.elapsedTime = elapsedTime;
    }

    /**
     * Calls prepare on the clock first, then returns now minus start minus thread-timer time; for
     * example, start 1000, now 1250 and a thread time of 50 give 200. With no thread timer,
     * nothing is subtracted, and the int cast keeps only the low 32 bits of the difference.
     */
    public int computeElapsed(TransactionContext context)
    {
        this.monitor.prepare();

        long start = this.startTime;
        long end = AgentIdentity.currentTime();
        ThreadTimer threadTimer = this.agentContext.getThreadTimer(context);
        long threadTime = threadTimer != null ? threadTimer.getElapsedTime() : 0L;

        return (int)(end - start - threadTime);
    }

    /**
     * The context must not be null. The steps run in this order: compute and store the elapsed
     * time, log async details, record thread statistics, pass the time to the clock, call
     * complete, then tick the response-time aggregator. The same elapsed time is returned.
     */
    public int finishTransaction(TransactionContext context, TransactionRecord transactionRecord)
    {
        this.elapsedTime = computeElapsed(context);
        // Async details are logged only for an async entry of an async transaction whose
        // correlation value parsed to a positive number.
        if ((context.isAsyncTransaction()) && (context.isAsyncEntry()) && (this.parsedValue > 0L))
        {
            TransactionContext2 callContext = context.getCorrelation();
            // The last-thread config is read only when the tracker reports a completion time of
            // zero or more and debug logging is on.
            if ((callContext != null) && (callContext.hasLastThreadOnTier()) && (this.agentContext.getAsyncTracker().getCompletionTime(callContext) >= 0L) && (logger.isDebugEnabled()))
            {
                AsyncTransactionConfig config = callContext.getLastThreadOnTier();
                if (config != null)
                {
                    logger.debug(String.format(strings[7], new Object[] { context.getBusinessTransaction().getName(), config }));
                }
            }
        }
        recordTransactionMetrics(context);

        this.monitor.record(this.elapsedTime);

        complete(context, transactionRecord, this.elapsedTime);

        // The tick comes after complete, so it sees this transaction's response-time sample.
        this.businessTransaction.getMetrics().getResponseTimeAggregator().onTick(AgentIdentity.currentTime());
        if (logger.isDebugEnabled())
        {
            logger.debug(strings[8] + this.businessTransaction + "");
        }
        return this.elapsedTime;
    }

    /**
     * Does nothing without a business transaction. On the first completion it initializes the
     * metrics with the caller chain and registers the transaction with the threshold evaluator. It
     * checks isInitialized again before recording, so metrics that stay uninitialized record
     * nothing.
     */
    public void complete(TransactionContext context, TransactionRecord transactionRecord, int firstPostInvocationTime)
    {
        if (this.businessTransaction != null)
        {
            if (!this.businessTransaction.getMetrics().isInitialized())
            {
                this.businessTransaction.setCallerChain(this.callerChain);
                this.businessTransaction.getMetrics().initialize(this.callerChain);
                this.agentContext.getThresholdEvaluator().register(this.businessTransaction);
            }
            if (this.businessTransaction.getMetrics().isInitialized())
            {
                // Order is count, response time, threshold classification, then response size.
                recordCount();
                recordMetrics(firstPostInvocationTime);
                evaluateThresholds(context, firstPostInvocationTime);
                recordResponseSize(transactionRecord, context);
            }
        }
    }

    /**
     * Any null record, payload, request, inner request or aggregator stops this without error;
     * when a value is recorded, it is also stored on the context if one is given.
     */
    private void recordResponseSize(TransactionRecord transactionRecord, TransactionContext context)
    {
        if ((transactionRecord != null) && (transactionRecord.getPayload() != null))
        {
            HttpRequestData request = transactionRecord.getRequest();
            if ((null != request) && (request.getRequest() != null))
            {
                MetricAggregator respAgg = this.businessTransaction.getMetrics().getResponseSizeAggregator(this.callerChain);
                if (null != respAgg)
                {
                    int respSize = request.getStatusCode();
                    respAgg.add(respSize);
                    if (context != null)
                        context.setResponseSize(respSize);
                }
            }
        }
    }

    /**
     * Adds one to the call count for each completed transaction.
     */
    private void recordCount()
    {
        ThresholdSource metrics = this.businessTransaction.getMetrics();
        metrics.getCallCountAggregator().add(1L);
    }

    /**
     * The percentile sample needs percentiles enabled both agent-wide and on this transaction,
     * plus a non-null aggregator. The web and business-transaction metrics receive the context
     * captured by the constructor, not the context passed to finishTransaction.
     */
    private void recordMetrics(int firstPostInvocationTime)
    {
        ThresholdSource tag = this.businessTransaction.getMetrics();
        tag.getResponseTimeAggregator().onSample(firstPostInvocationTime, true);

        if ((this.agentContext.isPercentileEnabled()) && (this.businessTransaction.hasPercentiles()))
        {
            PercentileMetricsAggregator percentilAggregator = tag.getPercentileAggregator();
            if (percentilAggregator != null)
            {
                percentilAggregator.addSample(firstPostInvocationTime);
            }

        }

        this.agentContext.getWebMetrics().recordResponseTime(firstPostInvocationTime, this.context);

        this.agentContext.getBtMetrics().recordResponseTime(firstPostInvocationTime, this.context);
    }

    private void evaluateThresholds(TransactionContext context, int time)
    {
        // A non-zero branch flag changes two things below: stall info no longer forces the STALL
        // result, and the labelled block does not stop after the first matching case.
        boolean flag = AgentFlags.branchFlag != 0;
        if (this.businessTransaction != null)
        {
            ThresholdComparison compareResult;
            if (context.getStallInfo() != null)
            {
                // With the flag off, stall info on the context sets the result to STALL without
                // consulting the evaluator; with the flag on, the evaluator's result replaces it.
                compareResult = new ThresholdComparison(ThresholdCompareResult.Result.STALL, context.getStallInfo(), null);

                if (flag) {
                    compareResult = this.agentContext.getThresholdEvaluator().compare(this.businessTransaction, time);
                }
            }
            else
            {
                compareResult = this.agentContext.getThresholdEvaluator().compare(this.businessTransaction, time);
            }
            ThresholdCompareResult.Result result = compareResult.getResult();
            // The result and the user experience derived from it are stored on the context before
            // the error check, which can then override the user experience.
            context.setThresholdComparison(compareResult);
            context.setUserExperience(ThresholdComparison.toUserExperience(result));
            evaluation:
            {
                // An active agent state records an error, adds an error message entry and sets the
                // user experience to ERROR; with the flag off, this skips every counter below, so
                // for example a SLOW result is not counted as slow.
                if (isStateActive())
                {
                    getAgentState().recordError();
                    context.getErrorMessages().add("");
                    context.setUserExperience(RequestUserExperience.ERROR);
                    if (!flag) {
                        break evaluation;
                    }
                }
                // ABANDONED is counted together with STALL, in the same stall aggregator.
                if ((result == ThresholdCompareResult.Result.STALL) || (result == ThresholdCompareResult.Result.ABANDONED))
                {
                    context.getBusinessTransaction().getMetrics().getStallCountAggregator().onSample(1L, true);
                    this.agentContext.getWebMetrics().recordStall(context);
                    this.agentContext.getBtMetrics().recordStall(context);
                    if (!flag) {
                        break evaluation;
                    }
                }
                if (result == ThresholdCompareResult.Result.EXTREMELY_SLOW)
                {
                    context.getBusinessTransaction().getMetrics().getVerySlowCountAggregator().onSample(1L, true);
                    this.agentContext.getWebMetrics().recordVerySlow(context);
                    this.agentContext.getBtMetrics().recordVerySlow(context);
                    if (!flag) {
                        break evaluation;
                    }
                }
                if (result == ThresholdCompareResult.Result.SLOW)
                {
                    context.getBusinessTransaction().getMetrics().getSlowCountAggregator().onSample(1L, true);
                    this.agentContext.getWebMetrics().recordSlow(context);
                    this.agentContext.getBtMetrics().recordSlow(context);
                    if (!flag) {
                        break evaluation;
                    }
                }
                // Unlike the counters above, which add 1, the normal case adds the response time
                // itself as the sample.
                if (result == ThresholdCompareResult.Result.BELOW_THRESHOLD)
                {
                    context.getBusinessTransaction().getMetrics().getNormalResponseAggregator().onSample(time, true);
                    this.agentContext.getBtMetrics().recordNormal(time, context);
                }
            }
            if (logger.isDebugEnabled())
                logger.debug(strings[1] + this.businessTransaction + strings[3] + time + strings[4] + context.getDescription() + strings[5] + compareResult.getMessage() + strings[2] + context.toString());
        }
    }

    /**
     * Runs only when the source has thread statistics; each aggregator that is null is skipped,
     * and the rest get their matching value. finishTransaction passes the transaction context
     * here.
     */
    private void recordTransactionMetrics(TransactionMetricsSource stats)
    {
        ThresholdSource tag = this.businessTransaction.getMetrics();
        if (stats.hasThreadStats())
        {
            MetricAggregator txCPUTime = tag.getCpuTimeAggregator();
            if (txCPUTime != null)
            {
                txCPUTime.add(stats.getCpuTime());
            }
            MetricAggregator txSyncWaitTime = tag.getSyncWaitTimeAggregator();
            if (txSyncWaitTime != null)
            {
                txSyncWaitTime.add(stats.getSyncWaitTime());
            }
            MetricAggregator txCompletedWaitTime = tag.getCompletedWaitTimeAggregator();
            if (txCompletedWaitTime != null)
            {
                txCompletedWaitTime.add(stats.getCompletedWaitTime());
            }
            MetricAggregator txCompletionDelayTime = tag.getCompletionDelayTimeAggregator();
            if (txCompletionDelayTime != null)
            {
                txCompletionDelayTime.add(stats.getCompletionDelayTime());
            }
            MetricAggregator txTotalCPUTime = tag.getTotalCpuTimeAggregator();
            if (txTotalCPUTime != null)
            {
                txTotalCPUTime.add(stats.getTotalCpuTime());
            }
            MetricAggregator txTotalSyncWaitTime = tag.getTotalSyncWaitTimeAggregator();
            if (txTotalSyncWaitTime != null)
                txTotalSyncWaitTime.add(stats.getTotalSyncWaitTime());
        }
    }

    public TransactionClock getMonitor()
    {
        return this.monitor;
    }

    /**
     * Does not create the state, so it returns false until getAgentState has been called.
     */
    public boolean isStateActive()
    {
        return ((this.agentState != null) && (this.agentState.isActive()));
    }

    /**
     * Checks the field, then checks again under a lock on this object, so only the first caller
     * builds the state from the configuration that is current at that moment; later calls return
     * that same instance.
     */
    public AgentState getAgentState()
    {
        if (this.agentState == null)
            synchronized (this)
            {
                if (this.agentState == null)
                {
                    ConfigurationContext ac = AgentConfiguration.getCurrent();
                    this.agentState = new AgentState(this.businessTransaction, this.agentContext, ac);
                }
            }
        return this.agentState;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    /**
     * Only a one-character input is changed, by XOR with a fixed value; inputs of any other length
     * pass through unchanged to decodeString.
     */
    private static char[] stringToChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x59;
        }
        return chars;
    }

    // XOR-decodes the characters with a repeating five-value key.
    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key depends on the position modulo 5; for example, position 7 gives 2 and takes
            // key 4.
            switch (i % 5)
            {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning returns the shared canonical instance of the decoded text.
        return new String(chars).intern();
    }

    /**
     * Runs after the strings array initializer, so the logger and message fragments are both set
     * before any instance exists.
     */
    static
    {
        logger = Logger.getLogger(decodeString(stringToChars("")));
    }
}
