/*
 * Watches heap usage in two phases and raises agent events when configured fractions of the
 * maximum heap are reached. A fixed-rate timer calls run every intervalMs. When evaluateUsage
 * reports a reached threshold, run stores the probe's two counters and swaps the timer for a
 * faster sampling task. Each sampling round calls checkMemoryUsage, which waits for either counter
 * to rise, evaluates usage again, and then sends events, suspends, or clears the tenured alarm
 * before going back to the timer. Settings come from service properties through
 * servicePropertyChanged, and the tenured alarm comes from the transaction monitor through update.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.AgentEventDispatcher;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EventBus;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.MemoryUsage;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Periodically checks heap usage against configurable thresholds and raises agent events when they are exceeded.
 * Can disable the agent when the heap stays full.
 */
public class MemoryMonitor implements Runnable, ServicePropertyListener, Observer {
    /**
     * Fraction derived from the percent property messageKeys[24], for example 80 gives 0.8. The
     * default is 0.8.
     */
    public float getCriticalThreshold() {
        return criticalThreshold;
    }

    /**
     * Service property names this monitor listens to.
     */
    private static final String[] decodedKeys;
    /**
     * Each string in this class comes from decodeString(decodeChars(...)) at class initialization.
     */
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    private final ServiceContext2 context;
    private final com.fenvetra.ee.agent.appagent.kernel.spi.MemoryStatsProvider memoryProbe;
    /**
     * Default gap between heap checks while the timer runs, 30 seconds.
     */
    private static final long defaultIntervalMs = 30000L;
    /**
     * Default sampling period in milliseconds, used as the initial samplePeriodMs.
     */
    private static final long defaultCooldownMs = 5L;
    private static final boolean defaultEnabled = true;
    private static final boolean defaultSuppressEvents = true;
    private static final float defaultPrimaryThreshold = 0.95F;
    private static final float defaultSecondaryThreshold = 0.9F;
    private static final float defaultTertiaryThreshold = 0.8F;
    private static final int defaultMaxChecks = 500;
    /**
     * Number of sampling rounds without counter movement before sampling gives up. At the 5 ms
     * default period, 500 rounds span about 2.5 seconds.
     */
    private int maxChecks = (int) 500;
    private long intervalMs = defaultIntervalMs;
    private long samplePeriodMs = defaultCooldownMs;
    /**
     * Turned on or off by property messageKeys[19]. Either this flag or tenuredAlarm keeps the
     * timer running.
     */
    private volatile boolean heapCheckEnabled = defaultEnabled;
    /**
     * Set when the heap threshold is reached with restartEnabled. While set, startHeapTimer does
     * nothing and the tenured alarm is not handled.
     */
    private volatile boolean suspended;
    /**
     * Chooses between suspending with an ERROR event and only sending a warning when the heap
     * threshold is reached.
     */
    private boolean restartEnabled = defaultSuppressEvents;
    /**
     * Fraction of maximum heap that sets the TENURED_ALERT bit in evaluateUsage.
     */
    private volatile float heapThreshold = (float) 0.95F;
    /**
     * Fraction of maximum heap that sets the HEAP_ALERT bit, checked only while tenuredAlarm is
     * set.
     */
    private volatile float tenuredThreshold = (float) 0.9F;
    private volatile float criticalThreshold = (float) 0.8F;
    private Scheduler scheduler;
    /**
     * Tracks whether heapTask is scheduled, so that start and stop calls are idempotent.
     */
    private boolean heapTimerRunning;
    /**
     * Rounds run since sampling began. run resets it to 0.
     */
    private volatile int checkCount;
    /**
     * Counter snapshot taken by run and compared by checkMemoryUsage. run sets it before
     * scheduling the sampling task, which dereferences it.
     */
    long[] baselineCounts;
    ScheduledTask sampleTask;
    /**
     * Alarm state pushed by the transaction monitor through update. It enables the second
     * threshold and keeps the timer running even when heap checking is off.
     */
    private volatile boolean tenuredAlarm;
    private ScheduledTask heapTask;
    /**
     * True while the sampling task replaces the timer. startHeapTimer refuses to start while it is
     * set.
     */
    boolean sampling;
    /**
     * Bit set by evaluateUsage when tenuredThreshold is reached under the alarm.
     */
    static final byte HEAP_ALERT = (byte) 1;
    /**
     * Bit set by evaluateUsage when heapThreshold is reached.
     */
    static final byte TENURED_ALERT = (byte) 2;
    /**
     * Ensures disableAgent adds its lifecycle listener only once.
     */
    private volatile boolean lifecycleListenerRegistered;
    /**
     * Position-indexed string table. Index 2 is the service name used for config lookup and
     * registration. Indices 18 to 25 are property names, and the rest are log and event texts.
     */
    private static final String[] messageKeys = new String[] {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    };

    static {
        // The eight property names this monitor handles. The same array is used for change
        // registration and for the initial pull in applyServiceConfig.
        decodedKeys = new String[] {
                messageKeys[22],
                messageKeys[21],
                messageKeys[20],
                messageKeys[18],
                messageKeys[19],
                messageKeys[23],
                messageKeys[25],
                messageKeys[24]
        };
    }

    private ShutdownWatcher shutdownWatcher;

    /**
     * Initializes components and dependencies.
     *
     * @param serviceContext The service context hosting this probe.
     * @param monitorProbe   Source of heap usage and sample counters.
     */
    public MemoryMonitor(ServiceContext2 serviceContext, com.fenvetra.ee.agent.appagent.kernel.spi.MemoryStatsProvider monitorProbe) {
        // Only stores dependencies. Nothing runs until start is called.
        context = serviceContext;
        memoryProbe = monitorProbe;
    }

    /**
     * Starts heap monitoring, applies the current service properties, registers for property changes
     * and observes the transaction monitor.
     */
    public void start() {
        // Starts the timer with the current settings before the config is read. A changed
        // intervalMs takes effect only when the timer is next scheduled, because startHeapTimer
        // reads it at scheduling time.
        setHeapMonitoring(heapCheckEnabled);
        applyServiceConfig();
        // Later changes to any of decodedKeys arrive through servicePropertyChanged.
        context.getKernel().getConfigManager().registerConfigPropertyChangeListener(messageKeys[2], decodedKeys, this);
        TransactionMonitor monitor = TransactionMonitorService4.getTransactionMonitor();
        monitor.addDevModeObserver(this);
        // If development mode is already on, update is called with true at once, so the alarm
        // state does not wait for a notification.
        if (monitor.isDevelopmentMode()) {
            update(null, true);
        }
    }

    /**
     * Pull specific live values from config data to override defaults.
     */
    private void applyServiceConfig() {

        boolean controlFlag = AgentFlags.controlFlag != 0;
        // The service config, its data and its property map may each be null. In that case the
        // built-in defaults stay in force.
        com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig serviceConfigData = JavaAgent.getInstance().getKernel().getConfigManager().getServiceConfig(messageKeys[2]);
        if (serviceConfigData != null) {

            com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData configData = serviceConfigData.getConfigData();
            if (configData != null) {

                Map propMap = configData.getProperties();
                if (propMap != null) {

                    String[] keys = decodedKeys;
                    int count = keys.length;

                    int index = 0;
                    // While the control flag is zero, the loop walks every key and forwards each
                    // present value as if it had just changed.
                    do {

                        if (index >= count) break;
                        String propertyName = keys[index];

                        String value = (String) propMap.get(propertyName);
                        if (value != null) {
                            servicePropertyChanged(messageKeys[2], propertyName, value);
                        }
                        index++;

                    } while (!controlFlag);

                }

            }

        }

    }

    /**
     * Applies a changed service property to the matching setting.
     */
    public synchronized void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        boolean controlFlag = AgentFlags.controlFlag != 0;
        // Properties for other services are ignored. When the control flag is zero, the first
        // matching name returns immediately.
        if (serviceName.equals(messageKeys[2])) {
            if (propertyName.equals(messageKeys[19])) {
                // An unparsable value keeps the current setting. The timer is touched only when
                // the flag actually changes.
                boolean enabled = StringUtils.parseBoolean(propertyValue, heapCheckEnabled);
                if (heapCheckEnabled != enabled) {
                    setHeapMonitoring(enabled);
                }

                if (!controlFlag) return;
            }

            if (propertyName.equals(messageKeys[22])) {
                restartEnabled = StringUtils.parseBoolean(propertyValue, restartEnabled);
                if (!controlFlag) return;
            }

            if (propertyName.equals(messageKeys[21])) {
                // The current interval is kept as the fallback. The new value applies at the next
                // timer start.
                intervalMs = StringUtils.parseLong(propertyValue, intervalMs);
                if (!controlFlag) return;
            }

            if (propertyName.equals(messageKeys[20])) {
                samplePeriodMs = StringUtils.parseLong(propertyValue, samplePeriodMs);
                if (!controlFlag) return;
            }

            if (propertyName.equals(messageKeys[18])) {
                // Converts a percent to a fraction, for example 85 becomes 0.85. Negative values
                // are ignored.
                int thresholdPercent = StringUtils.parseInt(propertyValue);

                if (thresholdPercent >= 0) heapThreshold = (float) thresholdPercent / 100.0F;
                if (!controlFlag) return;
            }

            if (propertyName.equals(messageKeys[23])) {
                int thresholdPercent = StringUtils.parseInt(propertyValue);
                if (thresholdPercent >= 0) tenuredThreshold = (float) thresholdPercent / 100.0F;
                if (!controlFlag) return;
            }

            if (propertyName.equals(messageKeys[25])) {
                int maxChecksValue = StringUtils.parseInt(propertyValue);
                // Zero is accepted, and then checkMemoryUsage gives up after its first round
                // without counter movement.
                if (maxChecksValue >= 0) maxChecks = (int) maxChecksValue;
                if (!controlFlag) return;
            }

            if (propertyName.equals(messageKeys[24])) {
                int thresholdPercent = StringUtils.parseInt(propertyValue);

                if (thresholdPercent >= 0) criticalThreshold = (float) thresholdPercent / 100.0F;
            }
        }
    }

    /**
     * Enable/disable the recurring task that checks heap usage at a fixed interval.
     *
     * @param newEnabled Target enabled value.
     */
    synchronized void setHeapMonitoring(boolean newEnabled) {
        heapCheckEnabled = newEnabled;
        // The timer stays needed while the tenured alarm is set, even if heap checking was just
        // disabled.
        if (newEnabled || tenuredAlarm) {

            startHeapTimer(false);
            if (AgentFlags.controlFlag == 0) return;

        }

        stopHeapTimer(false);
    }

    /**
     * Begin periodic checks of heap usage.
     *
     * @param silent true to log at DEBUG instead of INFO level.
     */
    synchronized void startHeapTimer(boolean silent) {
        // No-op while already running, while sampling has replaced the timer, or while suspended.
        if (!heapTimerRunning && !sampling && !suspended) {

            if (scheduler == null) getScheduler();
            // First run after intervalMs and then every intervalMs, 30 seconds by default.
            heapTask = scheduler.scheduleAtFixedRate(this, intervalMs, intervalMs, AgentTimeUnit.MILLISECONDS);
            heapTimerRunning = true;
            if (!silent) {

                logger.info(messageKeys[1]);
                if (AgentFlags.controlFlag == 0) return;

            }

            if (logger.isDebugEnabled()) logger.debug(messageKeys[0]);
        }
    }

    /**
     * Stop the interval timer.
     *
     * @param silent true to log at DEBUG instead of INFO level.
     */
    private synchronized void stopHeapTimer(boolean silent) {
        if (heapTimerRunning) {

            if (heapTask != null) {

                heapTask.cancel(false);
                heapTask = null;

            }

            heapTimerRunning = false;
            if (!silent) {

                logger.info(messageKeys[9]);
                if (AgentFlags.controlFlag == 0) return;

            }

            if (logger.isDebugEnabled()) logger.debug(messageKeys[10]);
        }
    }

    /**
     * Returns the scheduler, creating it on first use.
     *
     * @return Scheduler managing background tasks for this monitor.
     */
    private synchronized Scheduler getScheduler() {
        // Lazily fetched. Callers that test scheduler for null rely on this assigning the field.
        if (scheduler == null) scheduler = AgentConfiguration.getServiceProvider();

        return scheduler;
    }

    /**
     * Compares current heap usage with the configured thresholds.
     *
     * @return bitmask of the thresholds that were reached
     */
    private byte evaluateUsage() {
        byte alerts = 0;
        // A null usage yields no alerts.
        MemoryUsage usage = memoryProbe.getHeapUsage();

        if (usage != null) {
            if (logger.isTraceEnabled()) logger.trace(messageKeys[6] + Long.toString(usage.getUsed()) + messageKeys[8]
                    + Long.toString(usage.getMax()));

            long max = usage.getMax();
            long used = usage.getUsed();

            // Example: max 1000 MB and threshold 0.95 give a limit of 950 MB, so 960 MB used sets
            // TENURED_ALERT.
            if (heapCheckEnabled && used >= (long) (max * heapThreshold)) {

                if (logger.isDebugEnabled()) logger.debug(messageKeys[5]);
                alerts = TENURED_ALERT;
            }

            // Only evaluated while the tenured alarm is set. The result is ORed with any bit
            // already set, so both bits can be returned.
            if (tenuredAlarm && used >= (long) (max * tenuredThreshold)) {
                if (logger.isDebugEnabled()) logger.debug(messageKeys[7]);
                alerts = (byte) (alerts | HEAP_ALERT);
            }
        }

        return alerts;
    }

    /**
     * Reads the two counters of the memory probe.
     *
     * @return the current counter values.
     */
    private long[] sampleCounts() {
        // Fresh snapshot of both probe counters. checkMemoryUsage compares it with baselineCounts.
        return new long[] {
                memoryProbe.getPrimaryCount(),
                memoryProbe.getSecondaryCount()
        };
    }

    /**
     * Scheduled task execution entry point.
     * When a threshold is reached, records the counters and switches from the interval timer
     * to the faster sampling task.
     */
    public synchronized void run() {
        // evaluateUsage is called only when a check is enabled, thanks to short-circuit
        // evaluation.
        if ((heapCheckEnabled || tenuredAlarm) && evaluateUsage() != 0) {

            baselineCounts = sampleCounts();
            if (logger.isDebugEnabled()) logger.debug(messageKeys[13]);

            if (scheduler == null) getScheduler();
            // Resetting the count gives each sampling phase the full maxChecks rounds.
            checkCount = 0;
            sampleTask = scheduler.scheduleAtFixedRate(new TransactionContinuationInterceptor(this), samplePeriodMs, samplePeriodMs, AgentTimeUnit.MILLISECONDS);

            // sampling is set before the timer stops, so startHeapTimer cannot reschedule it in
            // between.
            sampling = true;
            stopHeapTimer(true);
        }
    }

    /**
     * Called by the sampling task. Once the counters have moved, re-evaluates heap usage and reacts to
     * reached thresholds; gives up after the configured number of rounds.
     */
    synchronized void checkMemoryUsage() {
        boolean controlFlag = AgentFlags.controlFlag != 0;
        checkCount++;

        long[] countsNow = sampleCounts();
        // Usage is evaluated again only after either counter has grown past its baseline. Until
        // then the round only counts toward maxChecks.
        if (countsNow[0] > baselineCounts[0] || countsNow[1] > baselineCounts[1]) {

            byte alert = evaluateUsage();
            if ((alert & TENURED_ALERT) > 0) {
                if (restartEnabled) {

                    logger.error(messageKeys[17]);
                    sendEvent(new AgentEventData(AgentIdentity.current(), NotificationSeverity.ERROR,
                            EventType.AGENT_EVENT, null, messageKeys[15]));

                    if (scheduler == null) getScheduler();
                    // One-shot task run 60 seconds later on a task object built around this
                    // monitor. suspended stays set until something clears it.
                    scheduler.schedule(new CorrelationInterceptor(this), 60L, AgentTimeUnit.SECONDS);
                    suspended = true;

                    if (controlFlag) raiseWarning();
                } else {
                    raiseWarning();
                }
            }

            // Skipped while suspended, so tenuredAlarm stays set for a later round.
            if ((alert & HEAP_ALERT) > 0 && !suspended) {

                handleTenuredAlarm();
                tenuredAlarm = false;
            }

            stopSampling();
            // stopSampling must come first, because startHeapTimer refuses to start while sampling
            // is true.
            if ((heapCheckEnabled || tenuredAlarm) && !suspended) startHeapTimer(true);
            if (!controlFlag) return;
        }

        // Give up when the counters have not moved within maxChecks rounds. startHeapTimer still
        // refuses if suspended.
        if (checkCount >= maxChecks) {
            logger.info(messageKeys[16]);
            stopSampling();
            if (heapCheckEnabled || tenuredAlarm) startHeapTimer(true);
        }
    }

    /**
     * Cancel the sampling task.
     */
    private void stopSampling() {
        if (sampleTask != null) sampleTask.cancel(false);
        // Clearing sampling allows the timer to be restarted.
        sampleTask = null;
        sampling = false;
    }

    /**
     * Disables the agent and starts a watcher on the life cycle manager.
     */
    synchronized void disableAgent() {
        IKernel kernel = JavaAgent.getInstance().getKernel();
        if (kernel != null) {

            LifeCycleManager processStatePub = kernel.getLifeCycleManager();
            if (processStatePub != null) {

                // Repeated calls still disable the lifecycle manager again and replace
                // shutdownWatcher with a new watcher.
                if (!lifecycleListenerRegistered) {

                    processStatePub.addListener(new ShutdownLifecycleListener(this));
                    lifecycleListenerRegistered = true;
                }

                processStatePub.disable();
                shutdownWatcher = new ShutdownWatcher(this, processStatePub, memoryProbe);
                shutdownWatcher.start();
            }
        }

        // Runs even when the kernel or lifecycle manager is absent.
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(true);
    }

    /**
     * Logs a warning and sends a matching WARN agent event.
     */
    private void raiseWarning() {
        logger.warn(messageKeys[11]);
        sendEvent(new AgentEventData(AgentIdentity.current(), NotificationSeverity.WARN,
                EventType.AGENT_EVENT, null, messageKeys[12]));
    }

    /**
     * Dispatches an agent event.
     *
     * @param eventData the event to send.
     */
    void sendEvent(AgentEventData eventData) {
        // The configured service provider serves as the event bus.
        EventBus eventBus = AgentConfiguration.getServiceProvider();
        new AgentEventDispatcher(eventData, (KernelServiceContext) context, eventBus).dispatch();
        if (logger.isDebugEnabled()) {
            logger.debug(messageKeys[3]);
        }
    }

    /**
     * Receives the alarm state from the transaction monitor and re-applies heap monitoring.
     */
    public synchronized void update(Observable observable, Object arg) {
        if (arg instanceof Boolean) {

            // Only Boolean arguments are applied. Re-applying heap monitoring starts or stops the
            // timer to match the new alarm state.
            tenuredAlarm = (Boolean) arg;
            logger.info(String.format(messageKeys[4], Boolean.toString(tenuredAlarm)));
            setHeapMonitoring(heapCheckEnabled);
        }
    }

    /**
     * Sends a warning event and notifies the transaction monitor service.
     */
    private void handleTenuredAlarm() {
        sendTenuredWarning();
        // Called only after the tenured alarm fired in checkMemoryUsage, which clears tenuredAlarm
        // right afterward.
        TransactionMonitorService4.clearDevelopmentMode();
    }

    /**
     * Sends a WARN event that includes the tenured threshold as a percentage.
     */
    private void sendTenuredWarning() {
        sendEvent(new AgentEventData(AgentIdentity.current(), NotificationSeverity.WARN,
                EventType.AGENT_EVENT, null, String.format(messageKeys[14], (int) (tenuredThreshold * 100.0F))));
    }

    /**
     * Forgets the stored watcher if it is the given one.
     *
     * @param watcher the watcher expected to be present.
     */
    synchronized void clearShutdownWatcher(ShutdownWatcher watcher) {
        // Identity check, so a watcher that finishes late cannot clear a newer one.
        if (shutdownWatcher == watcher) shutdownWatcher = null;
    }

    /**
     * Static accessors that give package classes access to private state. The setters return the
     * value they assign.
     */
    static boolean isSuspended(MemoryMonitor monitor) {
        return monitor.suspended;
    }

    static boolean setSuspended(MemoryMonitor monitor, boolean value) {
        monitor.suspended = value;
        return value;
    }

    static boolean isHeapCheckEnabled(MemoryMonitor monitor) {
        return monitor.heapCheckEnabled;
    }

    static ShutdownWatcher getShutdownWatcher(MemoryMonitor monitor) {
        return monitor.shutdownWatcher;
    }

    static ShutdownWatcher setShutdownWatcher(MemoryMonitor monitor, ShutdownWatcher value) {
        monitor.shutdownWatcher = value;
        return value;
    }

    private static char[] decodeChars(String value) {
        char[] chars = value.toCharArray();

        // A one-character input is XORed with a fixed value before decodeString applies its key.
        if (chars.length == 1) chars[0] = (char) (chars[0] ^ '\u003d');
        return chars;
    }

    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] decoded = chars;

        for (int index = 0; (length = length) > index; index++) {
            char xorValue;
            // Each character is XORed with one of five key values chosen by index modulo 5. The
            // array is changed in place, and the result is interned.
            switch (index % 5) {
                case 0:
                    xorValue = (char) '\u0033';
                    break;
                case 1:
                    xorValue = (char) 14;
                    break;
                case 2:
                    xorValue = (char) 'b';
                    break;
                case 3:
                    xorValue = (char) 'B';
                    break;
                default:
                    xorValue = (char) 61;
            }

            decoded[index] = (char) (decoded[index] ^ xorValue);
        }

        return (new String(decoded)).intern();
    }
}
