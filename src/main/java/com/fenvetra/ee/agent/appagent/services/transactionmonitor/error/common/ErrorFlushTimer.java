/*
 * Runs on a scheduler to get controller ids for a fixed list of error keys and to report per-key
 * error counts to the diagnostic metrics reporter. The constructor registers a handler per key
 * with the event processor and schedules itself. Static enable, increment and register methods can
 * be called from any thread; they mark keys enabled and raise counters in shared static maps. Each
 * run batches enabled keys that still lack an id, resolves them, stores the ids in componentKeys
 * and hands them to the event processor, then reportMetrics drains every counter by resetting it
 * to zero.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorBatchResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.DiagnosticMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.InitStatus;
import com.fenvetra.ee.util.javaspecific.KeyIterator;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Map;

public class ErrorFlushTimer implements AgentRunnable, ErrorSubsystem
{
    private static Logger logger = Logger.getLogger(decodeString(decodeChars("")));

    public static final String KEY_B = decodeString(decodeChars(""));
    public static final String KEY_C = decodeString(decodeChars(""));
    public static final String KEY_D = decodeString(decodeChars(""));
    public static final String KEY_E = decodeString(decodeChars(""));
    public static final String KEY_F = decodeString(decodeChars(""));
    public static final String KEY_G = decodeString(decodeChars(""));
    public static final String KEY_H = decodeString(decodeChars(""));
    public static final String KEY_I = decodeString(decodeChars(""));
    public static final String KEY_J = decodeString(decodeChars(""));
    public static final String KEY_K = decodeString(decodeChars(""));
    public static final String KEY_L = decodeString(decodeChars(""));
    public static final String KEY_M = decodeString(decodeChars(""));
    public static final String KEY_N = decodeString(decodeChars(""));
    public static final String KEY_O = decodeString(decodeChars(""));
    public static final String KEY_P = decodeString(decodeChars(""));
    public static final String KEY_Q = decodeString(decodeChars(""));
    public static final String KEY_R = decodeString(decodeChars(""));
    public static final String KEY_S = decodeString(decodeChars(""));
    public static final String KEY_T = decodeString(decodeChars(""));
    public static final String KEY_U = decodeString(decodeChars(""));
    public static final String KEY_V = decodeString(decodeChars(""));
    public static final String KEY_W = decodeString(decodeChars(""));
    public static final String KEY_X = decodeString(decodeChars(""));
    public static final String KEY_Y = decodeString(decodeChars(""));
    public static final String KEY_Z = decodeString(decodeChars(""));

    /**
     * The 22 tracked keys, in an order different from their declaration; KEY_R, KEY_S and KEY_T
     * are not listed, so no handler is registered for them and run never resolves them.
     */
    private static final String[] KEYS = new String[]{ KEY_B, KEY_C, KEY_D,
        KEY_E, KEY_F, KEY_G, KEY_H, KEY_I, KEY_J, KEY_K, KEY_Y, KEY_U,
        KEY_V, KEY_W, KEY_X, KEY_L, KEY_M, KEY_N, KEY_O, KEY_P, KEY_Q, KEY_Z };

    private static final ConcurrentKeyedMap<String, InitStatus> INIT_STATUSES = new ConcurrentKeyedMap<String, InitStatus>();

    /**
     * Every listed key starts disabled; enable replaces the status with an enabled one, and run
     * sends only enabled keys for resolution.
     */
    static
    {
        for (String k : KEYS)
        {
            INIT_STATUSES.put(k, new InitStatus(false));
        }
    }

    /**
     * Keys that already have a controller id, filled by run from the resolver's answer and walked
     * by reportMetrics.
     */
    static ConcurrentKeyedMap<String, ComponentKey> componentKeys = new ConcurrentKeyedMap<String, ComponentKey>();

    /**
     * Per-key counts raised by increment and reset to zero by reportMetrics on each report.
     */
    static ConcurrentKeyedMap<String, AtomicCounter> counters = new ConcurrentKeyedMap<String, AtomicCounter>();

    /**
     * Counts keyed by a controller error id, raised by register and drained by reportMetrics the
     * same way as the per-key counts.
     */
    static ConcurrentKeyedMap<Long, AtomicCounter> loggedCounters = new ConcurrentKeyedMap<Long, AtomicCounter>();

    private static final String[] MESSAGES = new String[]{
    decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")) };

    private IConfigurationChannel configChannel;
    private ErrorEventProcessor eventProcessor;

    private ScheduledTask scheduledTask;

    /**
     * Static, so each new timer replaces the resolver that every instance and reset use.
     */
    private static ErrorBatchResolver batchResolver;

    public ErrorFlushTimer(IConfigurationChannel configurationChannel,
                           ErrorEventProcessor eventProcessor, Scheduler scheduler)
    {
        this.configChannel = configurationChannel;
        this.eventProcessor = eventProcessor;
        // One handler per listed key, each built with its own key.
        for (int x = 0; x < KEYS.length; ++x)
        {
            String k = KEYS[x];
            this.eventProcessor.registerError(k, new KeyedErrorHandler(k));
        }
        batchResolver = new ErrorBatchResolver(configurationChannel);
        // Schedules run on the given scheduler with both timing arguments at five seconds; the
        // returned task is kept and logged.
        scheduledTask = scheduler.schedule(this, 5L, 5L, AgentTimeUnit.SECONDS);
        logger.info(MESSAGES[2] + scheduledTask);
    }

    public static ConcurrentKeyedMap<String, AtomicCounter> getCounters()
    {
        return counters;
    }

    public static ConcurrentKeyedMap<String, InitStatus> getInitStatuses()
    {
        return INIT_STATUSES;
    }

    public void run()
    {
        long mills = 0L;
        try
        {
            // Nothing happens until a channel exists and reports the agent initialized and
            // enabled; the finally block still runs on this return.
            if (configChannel == null || (!configChannel.isInitializedAndAgentEnabled()))
                return;

            if (logger.isDebugEnabled())
            {
                mills = AgentIdentity.currentTimeMillis();
            }

            // Resolution is tried only while componentKeys holds a different number of entries
            // than KEYS.
            if (componentKeys.size() != KEYS.length
                && configChannel.isInitializedAndAgentEnabled())
            {
                ArrayList dd = new ArrayList();

                for (String k : KEYS)
                {
                    // Only keys that are enabled and still have no id go into the batch; the key
                    // fills all three name arguments.
                    if (!componentKeys.containsKey(k)
                        && INIT_STATUSES.get(k).isEnabled())
                    {
                        dd.add(DiagnosticDataFactory.create(k, k, k,
                                                            ApplicationDiagnosticDataType.ERROR));
                    }
                }

                if (dd.size() > 0)
                {
                    // The batch resolves to a map from key to id; a null map leaves componentKeys
                    // as it was, so the same keys are sent again on the next run.
                    Map<String, Long> keys = batchResolver.resolve(dd,
                                                                   logger)
                        .getIds();

                    if (keys != null)
                    {
                        for (String k : keys.keySet())
                        {
                            componentKeys.put(k, new ComponentKey(
                                                                  keys.get(k)));
                        }

                        // The new ids go to the event processor only after they are stored in
                        // componentKeys.
                        eventProcessor.applyCounts(keys);
                    }
                }
            }

            // Metrics are reported on every enabled run, whether or not any key was resolved this
            // time.
            reportMetrics();
        }
        catch (Throwable t)
        {
            // Any Throwable is logged here, so the scheduled run returns normally.
            logger.error(MESSAGES[1], t);
        }
        finally
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(MESSAGES[0]
                             + (AgentIdentity.currentTimeMillis() - mills));
            }
        }
    }

    /**
     * The counter is created lazily with putIfAbsent; if another thread stored one first, that one
     * is used, so concurrent first calls add to the same counter.
     */
    private static void increment(String key, int i)
    {
        AtomicCounter counter = counters.get(key);
        if (counter == null)
        {
            AtomicCounter bc = new BoundedCounter(0);
            counter = counters.putIfAbsent(key, bc);
            if (counter == null)
                counter = bc;
        }
        counter.add(i);
    }

    /** Counts an error logged, once the controller has given it an id; the counts go out with the others. */
    public static void register(long errorId)
    {
        // Ids of zero or below are ignored and never get a counter.
        if (errorId <= 0)
            return;
        AtomicCounter counter = loggedCounters.get(errorId);
        if (counter == null)
        {
            AtomicCounter bc = new BoundedCounter(0);
            counter = loggedCounters.putIfAbsent(errorId, bc);
            if (counter == null)
                counter = bc;
        }
        counter.add(1);
    }

    /**
     * An empty key is ignored; otherwise the key is marked enabled and its counter grows by
     * increment, e.g. enable("x", 3) sets the status to enabled and adds 3.
     */
    public static void enable(String sigData, int increment)
    {
        if (StringUtils.isEmpty(sigData))
            return;

        INIT_STATUSES.put(sigData, new InitStatus(true));
        increment(sigData, increment);
    }

    public static void enable(String sigData)
    {
        enable(sigData, 1);
    }

    //hardcodes for enablements
    public static void enableKeyF()
    {
        enable(KEY_F);
    }

    public static void enableKeyG()
    {
        enable(KEY_G);
    }

    /**
     * getAndSet(0) reads and clears each counter in one step, so counts added after the read go
     * into the next report; logged counts are reported under their own error id.
     */
    private void reportMetrics()
    {
        DiagnosticMetricsReporter reporter = TransactionMonitorService4
            .getInstance().getDiagnosticMetricsReporter();
        KeyIterator iter = componentKeys.keyIterator();

        while (iter.hasNext())
        {
            String key = (String) iter.next();
            reporter
                .recordErrorsPerMinute(componentKeys.get(key).getId(),
                        counters.get(key).getAndSet(0));
        }
        KeyIterator ids = loggedCounters.keyIterator();
        while (ids.hasNext())
        {
            Long id = (Long) ids.next();
            reporter.recordErrorsPerMinute(id, loggedCounters.get(id).getAndSet(0));
        }
    }

    /**
     * Delegates to the shared resolver.
     */
    public void reset()
    {
        batchResolver.reset();
    }

    public void stop()
    {

    }

    // decodes the obfuscated string constants
    private static char[] decodeChars(String string)
    {
        // A one-char string has its char XORed with a fixed char; strings of any other length pass
        // through unchanged.
        char[] chars = string.toCharArray();
        if (chars.length == 1)
            chars[0] = (char)(chars[0] ^ '0');
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        // Same scheme as in ErrorChainId: each char is XORed with one of five key chars picked by
        // index mod 5, then the result is interned.
        for (int i = 0, len = chars.length; i < len; i++)
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? '\030'
                                                    : (i % 5 == 1 ? '\033'
                                                                 : (i % 5 == 2 ? '\177'
                                                                              : (i % 5 == 3 ? '\\' : '0')))));
        return new String(chars).intern();
    }
}
