/*
 * Schedules MBeanInvokeTask runs on the given Scheduler and keeps one pending task, because each
 * new schedule first cancels the previous one. A run is scheduled only while the refresher is
 * enabled and active. start() uses AgentSettings.refreshDelaySeconds, while setActive also
 * requires that configure has been called at least once. The flags are volatile so that writes
 * made on one thread are visible to calls on another.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ServiceLifecycle;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PeriodicRefresher implements ServiceLifecycle {

    private static final Logger logger;

    /**
     * start() reads this flag, so if start runs before activation, nothing is scheduled until
     * setActive(true) is called after configure.
     */
    private volatile boolean active = false;
    private volatile boolean started = false;

    private final MBeanRuleRegistry owner;
    private final JmxService sink;
    private final Scheduler scheduler;
    
    // A reference to a task that was scheduled but not yet invoked. 
    // If we do another schedule we want to cancel this one.
    private volatile ScheduledTask pendingTask;
    
    private volatile boolean enabled;
    /**
     * Set to true by the first configure call and never reset, so setActive schedules nothing
     * before configure.
     */
    private volatile boolean initialized = false;

    private static final String[] strings = {
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))
    };

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }


    public PeriodicRefresher(MBeanRuleRegistry owner, JmxService sink, Scheduler scheduler, boolean enabled) {
        this.owner = owner;
        this.sink = sink;
        this.scheduler = scheduler;
        this.enabled = enabled;
    }

    public void start() {
        started = true;
        logger.info(strings[0]);
        // Both conditions must hold; otherwise start only records started and logs.
        if (enabled && isActive()) {
            logger.info(strings[1] + AgentSettings.refreshDelaySeconds + strings[2]);
            schedule(AgentSettings.refreshDelaySeconds);
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;

        // Example: configure(true) followed by setActive(true) before start skips the started
        // branch and schedules at 600 seconds. After start, the task is scheduled at
        // refreshDelaySeconds and the method returns when controlFlag is 0; otherwise it falls
        // through, and the 600-second schedule cancels and replaces that task.
        if (initialized && enabled && active) {
            if (started) {
                logger.info(strings[3] + AgentSettings.refreshDelaySeconds + strings[2]);
                schedule(AgentSettings.refreshDelaySeconds);
                if (AgentFlags.controlFlag == 0) {
                    return;
                }
            }
            // We were not yet started, so we can't invoke until start()
            // has been called; schedule after 10 minutes instead.
            long lateBindingSeconds = 600L;
            logger.info(strings[3] + lateBindingSeconds + strings[2]);
            schedule(lateBindingSeconds);
        }
    }

    /**
     * The earlier task is cancelled with interruption allowed before the reference is replaced;
     * for example, two setActive(true) calls within the delay leave one pending run.
     */
    private void schedule(long seconds){
        if (null != pendingTask) {
            // Request a cancel.
            pendingTask.cancel(true);
        }
        pendingTask = scheduler.schedule(
                new MBeanInvokeTask(owner, sink),
                seconds,
                AgentTimeUnit.SECONDS
        );
    }

    /**
     * Marks the refresher initialized and re-applies the current active value, so enabling it here
     * while already active schedules a run at once; configure(false) leaves any pending task in
     * place.
     */
    public void configure(boolean enabled) {
        this.enabled = enabled;
        initialized = true;
        setActive(active);
    }

    // First step of decoding an obfuscated string literal.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1d;
        }
        return chars;
    }

    // Second step of decoding an obfuscated string literal.
    private static String decode(char[] chars) {
        for (int j = 0; j < chars.length; j++) {
            int key;
            switch (j % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 29;
            }
            chars[j] = (char) (chars[j] ^ key);
        }
        return new String(chars).intern();
    }

}
