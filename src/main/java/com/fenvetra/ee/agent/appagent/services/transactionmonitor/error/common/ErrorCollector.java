/*
 * Accepts error events through report or offer and buffers them in a bounded queue that an
 * ErrorEventProcessor drains on the scheduler. When a transaction context is present, events other
 * than agent-internal ones are first recorded on the current transaction's service endpoint
 * metrics. Events then pass gates in order: free queue capacity, the context's shouldReport
 * verdict, the dispatcher's limit and the dispatcher's warned state. An event stopped at any gate
 * makes the call return false. The same processor feeds the flush timer, the error budget service
 * and a periodic flush task, all built and scheduled in the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.ErrorBudgetService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorBucket;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpErrorDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMetrics;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * A collector of error events. Errors are buffered in a bounded queue that is drained by an
 * {@link ErrorEventProcessor} run on the scheduler.
 */
public class ErrorCollector implements ErrorSubsystem
{

    private static Logger logger = Logger.getLogger(decode(toChars("")));
    
    /**
     * Log texts by index: 0 is logged once the collector is built, 1 and 2 surround the queue
     * description in the overflow message, and 3 precedes the event in the ignored message.
     */
    private final static String[] messages = new String[] {
    	decode(toChars("")),
    	decode(toChars("")),
    	decode(toChars("")),
    	decode(toChars(""))
    };
    
    /**
     * The short constructor uses defaultFlushSeconds as both first delay and repeat interval, and
     * defaultQueueCapacity as queue size. flushIntervalSeconds drives the ErrorFlushTask whatever
     * the constructor arguments.
     */
    private static long defaultFlushSeconds = 10L;
    private static long flushIntervalSeconds = 60L;
    private static int defaultQueueCapacity = 5000;
    
    /**
     * Each flag is cleared when its message is first logged, so later overflows or ignores stay
     * silent. reset does not set them back. They are volatile so callers on other threads see the
     * change.
     */
    volatile boolean overflowLogPending = true;
    volatile boolean ignoredLogPending = true;

    // Errors waiting to be dispatched
    private final BlockingQueue<ErrorInfo> queue;

    private final ErrorEventProcessor dispatcher;
    private final ErrorFlushTimer flusher;
    private final ErrorBudgetService safetyGuard;
    private final ErrorIgnoreFilter ignoreFilter;
    
    /**
     * Read on every enqueue for the current TransactionContext and TransactionContext2.
     */
    AgentContext settings;

    ErrorCollector(final IConfigManager configSubsystem,
                   final CommonServices commonServices,
                   final Scheduler scheduler,
                   final AgentContext settings,
                   final HttpErrorDetector httpErrorDetector)
    {
        // Example: this collector first dispatches after 10 seconds, then every 10 seconds, with
        // room for 5000 queued errors.
        this(configSubsystem,
             commonServices,
             scheduler,
             defaultFlushSeconds,
             defaultFlushSeconds,
             defaultQueueCapacity,
             settings,
             httpErrorDetector);
    }

    /**
     * Construct a collector with the given dispatch schedule and a queue with the specified capacity
     * @param configSubsystem
     * @param commonServices
     * @param scheduler
     * @param initialDelay 
     * @param timerInterval 
     * @param errorQueueCapacity 
     * @param settings 
     * @param httpErrorDetector 
     */
    ErrorCollector(final IConfigManager configSubsystem,
                   final CommonServices commonServices,
                   final Scheduler scheduler,
                   final long initialDelay,
                   final long timerInterval,
                   final int errorQueueCapacity, AgentContext settings, HttpErrorDetector httpErrorDetector)
    {
        // The ErrorIgnoreFilter constructor registers it as a config listener and installs it on
        // ErrorEventFactory.
        this.ignoreFilter = new ErrorIgnoreFilter(configSubsystem);
        this.queue = new ArrayBlockingQueue<ErrorInfo>(errorQueueCapacity);
        // The dispatcher drains the very queue this collector fills, so it must follow the queue.
        // The flusher and safety guard take the dispatcher, so they come after it.
        this.dispatcher = new ErrorEventProcessor(this.queue, 
        										  configSubsystem.getIConfigChannel(), 
        										  commonServices, 
        										  settings, 
        										  scheduler, 
        										  httpErrorDetector);
        this.settings = settings;
        this.flusher = new ErrorFlushTimer(configSubsystem.getIConfigChannel(), this.dispatcher, scheduler);
        this.safetyGuard = new ErrorBudgetService(configSubsystem, this.dispatcher, scheduler);
        // Scheduling comes last, so the repeating tasks start only after every field they reach is
        // assigned. The flush task first runs after 60 seconds, then every 60.
        scheduler.schedule(dispatcher, initialDelay, timerInterval, AgentTimeUnit.SECONDS);
        scheduler.schedule(new ErrorFlushTask(this, this.dispatcher), flushIntervalSeconds, flushIntervalSeconds, AgentTimeUnit.SECONDS);
        logger.info(messages[0]);
    }

    public ErrorBudgetService getSafetyGuard()
    {
        return this.safetyGuard;
    }

	public ErrorEventProcessor getDispatcher()
	{
		return this.dispatcher;
	}

    /**
     * Drops pending events and resets the dispatcher, flush timer and safety guard. The one-shot
     * log flags keep their cleared state.
     */
    public void reset()
    {
        this.queue.clear();
        this.dispatcher.reset();
        this.flusher.reset();
        this.safetyGuard.clearAll();
    }

    public void shutdown()
    {
        this.safetyGuard.refresh();
    }

    /**
     * The rules go to the static ErrorEventFactory setter, not to any field of this instance.
     */
    void addIgnoreRules(String[] ignoredErrors, StringMatch[] ignoredErrorMatches)
    {
        ErrorEventFactory.setIgnoreRules(ignoredErrors, ignoredErrorMatches);
    }

    void addMatchRules(StringMatch[] ignoredLogTextsMatches)
    {
        ErrorEventFactory.setMatchRules(ignoredLogTextsMatches);
    }

    /**
     * Package-private twin of report; both run the same enqueue path.
     */
    boolean offer(final ErrorInfo error)
    {
        return enqueue(error);
    }

    public boolean report(final ErrorInfo error)
    {
        return enqueue(error);
    }
    
    private boolean enqueue(final ErrorInfo error)
    {
        BlockingQueue<ErrorInfo> queue = this.queue;
        // Capacity is checked before any endpoint accounting, so a full queue rejects the event
        // before ServiceEndpointMetrics sees it.
        if (queue.remainingCapacity() == 0)
        {
            this.logOverflow(error);
            return false;
        }

    	TransactionContext2 txCtx = settings.getTransactionContext2();
    	TransactionContext tx = settings.getTransactionContext();
    	
    	// Non-internal errors are recorded on the endpoint and may be filtered by the transaction context
		if (txCtx != null && error.getErrorType() != ErrorType.AGENT_INTERNAL_ERROR)
    	{ 
    		// The endpoint is told of the event before shouldReport runs, so events filtered out
    		// here still count on the endpoint.
    		ServiceEndpointMetrics endpointMetrics = tx.getServiceEndpointMetrics();

    		if (endpointMetrics != null)
    		{
    			endpointMetrics.handleEvent(error);
    		}

    		// A false verdict rejects the event without any log line.
    		if (txCtx.shouldReport(error) == false)
    		{
                return false;
    		}
    	}
		
        // Both gates ask the dispatcher, not the queue. A reached limit logs once through
        // logIgnored; a warned dispatcher gives the event id -3 when it has none.
        if (this.isQueueFull())
        {
            this.logIgnored(error);
            return false;
        }
        else if (this.isDispatchBlocked())
        {
            this.markDropped(error);
            return false;
        }

        // offer can still fail if other threads filled the queue after the remainingCapacity
        // check.
        boolean enqueued = queue.offer(error);
        
        if (!enqueued)
        {
            this.logOverflow(error);
            // Normally a failed offer returns false here. With RuntimeFlags.singlePass the
            // rejected event still gets its id below, and false is returned.
            if (!RuntimeFlags.singlePass)
            	return enqueued;
        }

        // Assign an error id from the dispatcher if none is set yet
		if (error.getErrorId() == -1L)
		{
			// -1 marks an unassigned id, so an id set earlier is kept. The lookup runs after the
			// offer, when the dispatcher may already hold the event.
			error.setErrorId(this.dispatcher.lookupErrorId(error));
		}
		
        return enqueued;
    }

    /**
     * Reflects the dispatcher's limit state. The queue's own fill level is checked in enqueue
     * through remainingCapacity.
     */
    public boolean isQueueFull()
    {
        return this.dispatcher.isLimitReached();
    }

    public boolean isDispatchBlocked()
    {
        return this.dispatcher.isWarnedLogged();
    }

    private void logOverflow(ErrorInfo error)
    {
        // The queue description is built only for the first overflow.
        if (this.overflowLogPending)
        {
            this.overflowLogPending = false;
            logger.info(
                        messages[1] +
                                    CollectionUtils.describe(this.queue) +
                                    messages[2] +
                                    error);
        }
    }

    /**
     * Marks an error with id -3 when the dispatcher has no id for it.
     */
    private void markDropped(ErrorInfo error)
    {
        // An event the dispatcher already knows by id keeps that id. Otherwise it gets -3, which
        // differs from the -1 that enqueue treats as unassigned.
        if (this.dispatcher.lookupErrorId(error) < 0L)
        {
            error.setErrorId(-3L);
        }
    }

    private void logIgnored(ErrorInfo error)
    {
        if (this.ignoredLogPending)
        {
            this.ignoredLogPending = false;
            logger.info(messages[3] +
                                    error);
        }
    }

    public Map<String, Long> getCounts()
    {
        return this.dispatcher.snapshotCounts();
    }

    /**
     * Goes straight to the dispatcher, bypassing the queue and every enqueue gate.
     */
    public void resubmit(ErrorInfo error)
    {
        this.dispatcher.requeueEvent(error);
    }
    
    long getDelay(int eventCount)
    {
    	return this.dispatcher.getCountForBatchIndex(eventCount);
    }
    
    HttpErrorBucket getStatistics(int eventCount)
    {
    	return this.dispatcher.createHttpBucket(eventCount);
    }

    // Decoding of the XOR-encoded string constants
    private static char[] toChars(String text)
    {
        // A one-character text has its character XORed with 0x36 here, before decode applies its
        // positional key.
        char[] chars = text.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x36;
        }
        return chars;
    }

    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key cycles with the index modulo 5: index 0 uses 2, index 7 (7 % 5 = 2) uses 40,
            // and index 9 uses 54.
            switch (i % 5)
            {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned so equal results share one String instance.
        return new String(chars).intern();
    }
}
