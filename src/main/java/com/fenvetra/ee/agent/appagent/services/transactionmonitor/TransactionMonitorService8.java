/*
 * Tracks in-flight transactions in a bounded cache created with a limit of 2000, which maps each
 * TransactionContext2 to its ThreadTimer. The same cache is shared with two scheduled tasks: a
 * StallDetectionTask on a fixed schedule in seconds, and a SlowTransactionChecker whose
 * millisecond period setRefreshInterval sets, clamps or switches off. Entries are added and
 * removed only for instrumented business transactions. While the kernel runs, clearAll ends every
 * tracked transaction through the TransactionMonitorService4 singleton, then empties the cache and
 * resets the safety service.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.TransactionMonitorSafetyService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.KeyIterator;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IntervalCounter;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the transactions currently being tracked together with their thread timers
 * and schedules the periodic tasks that check them.
 */
public class TransactionMonitorService8 implements ErrorSubsystem
{
    // Minimum refresh period in milliseconds
    private static final int MIN_PERIOD_MS = 100;

    private static final Logger LOG =
            Logger.getLogger(decodeString(encodeString("")));

    /**
     * Used with SWEEP_DELAY_SECONDS when the constructor schedules the stall detection task, both
     * in seconds.
     */
    public static final int SWEEP_PERIOD_SECONDS = 60;
    public static final int SWEEP_BATCH_SIZE = 10;
    public static final int SWEEP_DELAY_SECONDS = 5;

    /**
     * The same map is handed to both scheduled tasks, so entries added or removed here are exactly
     * what those tasks see.
     */
    private final ConcurrentKeyedMap<TransactionContext2, ThreadTimer> entries;
    private final com.fenvetra.ee.util.spi.Scheduler taskScheduler;
    private final StallDetectionTask entryCollector;
    private final SlowTransactionChecker refreshTask;
    /**
     * Null while periodic checking is off; isEnabled reports exactly that, and setRefreshInterval
     * cancels and replaces it.
     */
    private ScheduledTask refreshHandle;
    /**
     * Holds the last positive interval passed to setRefreshInterval; a later call with the same
     * value while checking is on returns early.
     */
    private final IntervalCounter intervalSetting;
    /**
     * Scheduled once in the constructor and never rescheduled by setRefreshInterval.
     */
    private final ScheduledTask sweepTask;
    private final TransactionMonitorSafetyService safetyMonitor;

    public TransactionMonitorService8(Scheduler taskScheduler, int refreshInterval,
                                      CurrentMinuteThresholdsProvider minuteThresholdProvider,
                                      IConfigManager configManager,
                                      SnapshotService snapshotService,
                                      CommonServices commonServices)
    {
        intervalSetting = new BoundedCounter(0);
        TransactionMonitor monitor = TransactionMonitorService4.getTransactionMonitor();
        // The safety service is passed to the cache below together with its bound-exceeded policy,
        // and clearAll resets it whenever the cache is emptied.
        safetyMonitor = new TransactionMonitorSafetyService(
            monitor,
            taskScheduler,
            commonServices,
            configManager);
        entries = new BoundedCache(
            2000, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, safetyMonitor,
            encodedStrings[1], encodedStrings[2]);
        this.taskScheduler = taskScheduler;
        IConfigurationChannel config = configManager.getIConfigChannel();
        // Both tasks get the same map and configuration channel; only the stall detection task
        // also receives the per-minute thresholds provider.
        entryCollector = new StallDetectionTask(entries, config, minuteThresholdProvider, snapshotService);
        refreshTask = new SlowTransactionChecker(entries, config, snapshotService);
        sweepTask = taskScheduler.schedule(entryCollector, SWEEP_PERIOD_SECONDS, SWEEP_DELAY_SECONDS, AgentTimeUnit.SECONDS);
        LOG.info(encodedStrings[0]);
        // Runs last because it needs taskScheduler and refreshTask assigned; a value of 0 or less
        // leaves refreshHandle null, so the service starts with periodic checking off.
        setRefreshInterval(refreshInterval);
    }

    public StallDetectionTask getEntryCollector()
    {
        return entryCollector;
    }

    public void clearAll()
    {
        // While the kernel is running, every tracked entry is handed to the monitor before clearing
        if (AgentKernel.getInstance().isRunning())
        {
            KeyIterator iterator = entries.keyIterator();
            while (iterator.hasNext()) {
                TransactionContext2 context = (TransactionContext2) iterator.next();
                ThreadTimer timer = entries.get(context);
                TransactionMonitorService4.getInstance().endTransaction(context, timer);
            }
        }
        // Clearing and the safety reset happen even when the kernel is not running, and in that
        // case entries are dropped without being ended.
        entries.clear();
        safetyMonitor.reset();
    }

    public void dispose()
    {
    }

    public void addEntry(TransactionContext2 transactionContext, ThreadTimer threadTimer)
    {
        // Only contexts whose business transaction is instrumented are stored; removeEntry applies
        // the same test, so other contexts are never added or looked up.
        if (transactionContext.getBusinessTransaction().isInstrumented())
        {
            entries.put(transactionContext, threadTimer);
        }
    }

    public void removeEntry(TransactionContext2 transactionContext)
    {
        if (transactionContext.getBusinessTransaction().isInstrumented())
        {
            entries.remove(transactionContext);
        }
    }

    public void enable()
    {
        refreshHandle.cancel(true);
        sweepTask.cancel(true);
    }

    public boolean isEnabled()
    {
        return refreshHandle != null;
    }

    /**
     * Positive values schedule or reschedule the checker and non-positive values stop it. Example:
     * 50 with no task running stores 50, raises actualMs to 100 and runs the checker every 100 ms;
     * a second call with 50 then returns at once; a call with 0 cancels the task and nulls the
     * handle.
     */
    public void setRefreshInterval(int milliseconds)
    {
        if (milliseconds > 0)
        {
            if (refreshHandle != null)
            {
                // Skipping a repeated value avoids cancelling and rescheduling a task already
                // scheduled for that value.
                if (milliseconds == intervalSetting.get())
                {
                    return;
                }
            }

            intervalSetting.set(milliseconds);
            int actualMs = intervalSetting.get();
            // The clamp tests the argument, not the stored value: anything under MIN_PERIOD_MS
            // runs at MIN_PERIOD_MS.
            if (milliseconds < MIN_PERIOD_MS)
            {
                actualMs = MIN_PERIOD_MS;
            }
            if (refreshHandle != null)
            {
                // The old schedule is cancelled before the new one is created, so only one refresh
                // handle is held at a time.
                refreshHandle.cancel(false);
            }
            refreshHandle = taskScheduler.schedule(refreshTask, actualMs, actualMs, AgentTimeUnit.MILLISECONDS);
            LOG.info(encodedStrings[4] + intervalSetting.get() + encodedStrings[6] + actualMs + encodedStrings[5]);
        }

        // This branch never runs after the one above. With no task running, a non-positive value
        // changes nothing, and intervalSetting keeps its last positive value.
        if (milliseconds <= 0 && refreshHandle != null)
        {
            LOG.info(encodedStrings[3]);
            refreshHandle.cancel(false);
            refreshHandle = null;
        }
    }

    public ThreadTimer getEntry(TransactionContext2 transactionContext)
    {
        ThreadTimer timer = entries.get(transactionContext);
        return timer;
    }

    public int getEntryCount()
    {
        return entries.currentSize();
    }

    /**
     * Builds one formatted line per tracked entry from the context's name, its timer's start time
     * and a description of the context's thread, and returns the lines as an array.
     */
    public String[] getEntryDescriptions()
    {
        List<String> uhOhs = new ArrayList<String>();
        Collection<TransactionContext2> txContexts = entries.keys();
        for (TransactionContext2 txContext : txContexts)
        {
            ThreadTimer threadTimer = entries.get(txContext);
            String position = TimeFormatter.format(threadTimer.getStartTime());
            String type = txContext.getName();
            String uhuh = String.format(encodedStrings[7], type, position, ThreadUtils.describe(txContext.getThread()));
            uhOhs.add(uhuh);
        }
        return (String[]) CollectionUtils.toArray(uhOhs, new String[uhOhs.size()]);
    }

    /**
     * Filled at class initialization, before any constructor runs, so the constructor and
     * setRefreshInterval can index it.
     */
    private static final String[] encodedStrings = new String[] {
        decodeString(encodeString("")),
        decodeString(encodeString("")),
        decodeString(encodeString("")),
        decodeString(encodeString("")),
        decodeString(encodeString("")),
        decodeString(encodeString("")),
        decodeString(encodeString("")),
        decodeString(encodeString(""))
    };

    /**
     * Returns the string's chars unchanged unless the string is exactly one character long, in
     * which case that character is XOR-ed with 46.
     */
    private static char[] encodeString(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (((int) chars[0]) ^ 46);
        }
        return chars;
    }

    /**
     * Rewrites the given array in place, XOR-ing each char with one of five keys picked by its
     * index modulo 5, and returns the interned result.
     */
    private static String decodeString(char[] chars) {
        int charsLen = chars.length;
        char[] decoded = chars;
        for (int i = 0; i < charsLen; i++) {
            switch (i % 5) {
                case 0:
                    decoded[i] = (char) (((int) decoded[i]) ^ 91);
                    break;
                case 1:
                    decoded[i] = (char) (((int) decoded[i]) ^ 71);
                    break;
                case 2:
                    decoded[i] = (char) (((int) decoded[i]) ^ 29);
                    break;
                case 3:
                    decoded[i] = (char) (((int) decoded[i]) ^ 84);
                    break;
                default:
                    decoded[i] = (char) (((int) decoded[i]) ^ 46);
                    break;
            }
        }
        return new String(decoded).intern();
    }
}
