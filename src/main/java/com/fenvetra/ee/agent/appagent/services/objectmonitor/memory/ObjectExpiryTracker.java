/*
 * Keeps a set of object ids and, on a fixed-rate schedule, asks the ObjectMonitor's object tree
 * for a content summary of each id and renews its accessors with an expiry. The constructor
 * registers this instance as a listener for three configuration keys and reads their starting
 * values, with 30, 60 and 120 as defaults. setMonitor supplies the monitor and starts the
 * schedule, so it must run before the first refresh. A property change updates its field in place,
 * and a change to the interval also cancels and reschedules the task.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectTrackingService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryMonitor;
import com.fenvetra.ee.agent.util.LimitedStringSet;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ObjectExpiryTracker implements ObjectTrackingService,
        ServicePropertyListener, Runnable {

    // default settings
    private final static int DEFAULT_PERIOD = 30; // mins
    private final static int DEFAULT_TIMEOUT = 60; // seconds
    private final static int DEFAULT_EXPIRY = 120; // seconds

    // object ids to check
    private final Set<Long> ids;
    /**
     * interval is in minutes, timeout and expiry in seconds; each is replaced when its property
     * changes.
     */
    private int interval, timeout, expiry;
    private ObjectMonitor monitor;
    /**
     * Handle of the scheduled refresh; it is null until setMonitor runs, and
     * servicePropertyChanged relies on that to skip rescheduling.
     */
    private ScheduledTask thread;
    private final ServiceContext2 agentContext;

    private static final String[] STRINGS = {decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    private static Logger logger = Logger.getLogger(decode(prepare("")));

    public ObjectExpiryTracker(ServiceContext2 agentContext,
                               Map<String, String> propertiesMap) {
        this.agentContext = agentContext;
        this.ids = new LimitedStringSet(500, STRINGS[7], STRINGS[6]);
        // These three keys are the ones loadConfig reads and servicePropertyChanged handles.
        String[] safeConfigKeys = {STRINGS[3], STRINGS[4], STRINGS[0]};
        agentContext.getKernel().getConfigManager()
                .registerConfigPropertyChangeListener(STRINGS[7],
                        safeConfigKeys, this);

        loadConfig(propertiesMap);

    }

    private void loadConfig(Map<String, String> propertiesMap) {
        // read during initialisation
        this.interval = StringUtils.parseInt(propertiesMap.get(STRINGS[3]), DEFAULT_PERIOD);
        this.timeout = StringUtils.parseInt(propertiesMap.get(STRINGS[4]), DEFAULT_TIMEOUT);
        this.expiry = StringUtils.parseInt(propertiesMap.get(STRINGS[0]), DEFAULT_EXPIRY);

    }

    /**
     * Stores the monitor that each refresh dereferences and schedules a new task on every call.
     */
    public void setMonitor(ObjectMonitor monitor) {
        this.monitor = monitor;
        // schedule the periodic check
        scheduleTask();
    }

    private void scheduleTask() {
        // The initial delay is the collections MemoryMonitor.interval value times 60 seconds. The
        // period is this.interval minutes converted to seconds, so the default 30 gives 1800
        // seconds.
        this.thread = AgentConfiguration
                .getScheduler()
                .scheduleAtFixedRate(this,
                        MemoryMonitor.interval * 60,
                        this.interval * 60,
                        AgentTimeUnit.SECONDS);
    }

    public boolean track(long objectId) {
        return ids.add(objectId);
    }

    public boolean untrack(long objectId) {
        return ids.remove(objectId);
    }

    public void clearTracked() {
        ids.clear();
    }

    /**
     * Each new value is parsed with the field's current value as the second argument, so the
     * previous setting serves as the fallback.
     */
    @Override
    public void servicePropertyChanged(String propertyKey,
                                       String targetPropertyKey, String value) {

        logger.info(STRINGS[2] + targetPropertyKey + STRINGS[5] + value);

        if (STRINGS[3].equals(targetPropertyKey)) {

            this.interval = StringUtils.parseInt(value, interval);

            if (thread == null) {
                return;
            }// task not scheduled yet (during initialisation)

            logger.info(STRINGS[1] + interval);

            // The old task is cancelled before the replacement is scheduled, so an interval change
            // does not leave two refresh schedules running side by side.
            thread.cancel(false);

            scheduleTask();
        }

        // this will be effective next time the checker runs
        if (STRINGS[4].equals(targetPropertyKey)) {
            this.timeout = StringUtils.parseInt(value, timeout);
        }

        // this will also be effective next time the checker runs
        if (STRINGS[0].equals(targetPropertyKey)) {
            this.expiry = StringUtils.parseInt(value, expiry);
        }
    }

    @Override
    public void run() {
        // Catches and logs every Throwable, so no failure escapes run into the scheduler.
        try {
            refreshTrackedObjects();
        } catch (Throwable t) {
            logger.error(STRINGS[13], t);
        }
    }

    /**
     * Renew the object trackings if the agent is initialised and enabled.
     */
    public void refreshTrackedObjects() {

        // Returns without doing anything while the config channel reports the agent as not
        // initialised or not enabled.
        if (!this.agentContext.getKernel().getConfigManager()
                .getIConfigChannel().isInitializedAndAgentEnabled()) {
            return;
        }

        if (ids.size() > 0) {
            // Iterates a snapshot, so track, untrack or clearTracked calls during the loop do not
            // change which ids are processed.
            Set<Long> copy = new HashSet<Long>(ids);
            logger.info(STRINGS[10] + copy + STRINGS[9] + timeout
                    + STRINGS[11] + expiry);
            for (Long o : copy) {
                long id = o.longValue();
                // Seconds become milliseconds here: the default timeout 60 becomes 60000, and the
                // default expiry 120 becomes 120000 in the accessor request below. Each id gets
                // one request of each kind.
                monitor.getObjectTree().scheduleContentSummary(id,
                        STRINGS[12],
                        timeout * 1000, -1L);
                // extend the expiry of the tracked object
                monitor.getObjectTree().scheduleAccessors(id,
                        STRINGS[8],
                        expiry * 1000, -1L);
            }
        }
    }

    // first step of decoding the masked string constants
    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        // Only a one-character input gets this extra XOR with 0xe before decode.
        if (chars.length == 1) {
            chars[0] ^= 0xe;
        }
        return chars;
    }

    // second step of decoding the masked string constants
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            int key;
            // Keys repeat every five positions: index 8 gives 8 % 5 = 3, so key 75, and index 5
            // wraps back to key 86.
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
