/*
 * Holds a map from class names or correlation keys to sets of integers. A RegistrationTask runs
 * every ten seconds and passes a copy of that map to the instrumentation context through a
 * CorrelationInterceptor. record adds an engine id under a class name and publishes an event when
 * that id was already present. registerKeys adds correlation keys with Integer.MAX_VALUE in place
 * of an id. Both start the task lazily under this object's lock; the task stops itself when the
 * map is empty, and the next record or registerKeys starts a new one. A hot disable stops the task
 * and clears the map.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.collections.CollectionFormatter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.ConcurrentSet;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Responsible for tracking keys and invoking "register" of BCIEngine with the current set of keys for which bindings should be
 * activated.
 */
class SafetyScheduler implements ErrorSubsystem {

    private static final Logger logger;
    /**
     * Used as both the initial delay and the repeat interval, in seconds.
     */
    private static final int PERIOD = 10;

    /**
     * Shared with every RegistrationTask created here. record, registerKeys, removeKey and hot
     * disable all change it.
     */
    private ConcurrentKeyedMap<String, ConcurrentSet<Integer>> counters
            = new ConcurrentKeyedMap<String, ConcurrentSet<Integer>>();

    /**
     * Scheduling of this task is done when the first activity that requires a Runnable is performed as opposed to when this
     * object is instantiated.
     */
    private volatile boolean scheduled = false;

    /**
     * The handle returned by the last schedule call. stopScheduling uses it to cancel the task.
     */
    private ScheduledTask scheduledTask;

    /**
     * Publishes an event when the same engine id is recorded twice for a class.
     */
    private EventPublisher publisher = new EventPublisher();

    private static final String[] MESSAGES = {decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    ScheduledTask getScheduledTask() {
        return scheduledTask;
    }

    public ConcurrentKeyedMap<String, ConcurrentSet<Integer>> getCounters() {
        return counters;
    }

    /**
     * Records the engine id for the class, publishes an event when the set already held it,
     * and makes sure the registration task is scheduled.
     *
     * @param clazzName
     * @param methodName
     * @param originatingClassName
     * @param bciEngineId
     */
    void record(String clazzName, String methodName, String originatingClassName, int bciEngineId) {

        // A null class name is ignored completely: nothing is recorded and no scheduling starts.
        if (clazzName == null) {
            return;
        } else {
            if(logger.isDebugEnabled()){
                logger.debug(MESSAGES[3] + clazzName + MESSAGES[0]);

            }
        }

        // Uses get and then putIfAbsent. If two threads create a set for the same class at once,
        // both end up adding to the set that won the race.
        ConcurrentSet<Integer> events = counters.get(clazzName);
        if (events == null) {
            events = new ConcurrentSet<Integer>();
            ConcurrentSet<Integer> tmp = counters.putIfAbsent(clazzName, events);
            if (tmp != null) {
                events = tmp;
            }
        }

        // add returns false when the id is already in the set. Example: the first record of id 7
        // for class A stores it quietly, and a second record of 7 for A publishes an event.
        if (!events.add(bciEngineId)) {
            if(logger.isDebugEnabled()){
                logger.debug(MESSAGES[5] + clazzName +"" + bciEngineId + "");
            }
            publisher.publish(clazzName, methodName, originatingClassName);
        }

        // The lock makes the flag check and schedule() one step, so concurrent callers create a
        // single task. stopScheduling takes the same lock.
        synchronized (this) {
            if (!scheduled) {
                schedule();
                scheduled = true;
            }
        }
    }

    void registerKeys(String... correlationKeys) {

        // A null or empty array returns before anything is scheduled.
        if ( correlationKeys == null || correlationKeys.length == 0) { return; }

        if(logger.isDebugEnabled()){
            logger.debug(MESSAGES[3] + CollectionFormatter.format((Object) correlationKeys) + MESSAGES[0]);

        }

        for (String key : correlationKeys) {

            // keys already tracked are not re-added
            if ((key != null || RuntimeFlags.shortCircuit) && !counters.containsKey(key)) {

                ConcurrentSet<Integer> events = new ConcurrentSet<Integer>();
                ConcurrentSet<Integer> tmp = counters.putIfAbsent(key, events);
                if (tmp != null) {
                    events = tmp;
                }
                // The set can already hold MAX_VALUE if another thread inserted the key between
                // containsKey and putIfAbsent. That case is only logged.
                if ( !events.add(Integer.MAX_VALUE) ) {
                    logger.info(MESSAGES[2] + key + MESSAGES[1]);
                }
            }

            if (RuntimeFlags.shortCircuit) { break; }
        }

        synchronized (this) {
            if (!scheduled) {
                schedule();
                scheduled = true;
            }
        }
    }

    /**
     * Call only while holding this object's lock with scheduled false; otherwise a second task
     * would run alongside the first. The callers set the flag afterwards.
     */
    private void schedule() {
        final RegistrationTask task = new RegistrationTask(counters, this);
        logger.info(MESSAGES[4]);
        // The first run comes PERIOD seconds after scheduling, and later runs follow every PERIOD
        // seconds.
        this.scheduledTask = this.getScheduler().schedule(task, PERIOD, PERIOD, AgentTimeUnit.SECONDS);
    }

    protected Scheduler getScheduler() {
        return AgentConfiguration.getPlatform();
    }

    /**
     * Synchronized, so registrations on this scheduler run one at a time. Each call wraps the
     * given copy in a new CorrelationInterceptor and registers it for every key in that copy.
     */
    protected synchronized void register(ConcurrentKeyedMap<String, ConcurrentSet<Integer>> interceptors) throws BciEngineException {
        CorrelationInterceptor interceptorBinding = new CorrelationInterceptor(interceptors,this);

        String[] keysToRegister = interceptors.keySet().toArray(new String[interceptors.size()]);

        AgentContext.getInstance().getInstrumentationContext().register(interceptorBinding, keysToRegister);
    }

    /**
     * The flag is cleared even if no task was ever scheduled, so the next record or registerKeys
     * always schedules a task.
     */
    public synchronized void stopScheduling() {
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
        }
        scheduled = false;
    }

    /**
     * Once the last key is removed, the next task run finds the map empty and stops the schedule.
     */
    public void removeKey(String key) {
        counters.remove(key);
    }

    /************************************************************
     *  ErrorSubsystem specific methods
     */
    @Override
    public void onTransactionMonitorHotDisable() {
        // The task is stopped before the map is cleared.
        stopScheduling();
        if(counters!=null){
            counters.clear();
        }
    }

    @Override
    public void onTransactionMonitorHotEnable() {

    }

    /**
     * One-character strings get their character XORed with a fixed mask. Other strings are copied
     * unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x72;
        }
        return chars;
    }

    /**
     * XORs each character with one of five keys chosen by position modulo 5, then interns the
     * resulting text.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
