package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BackgroundTransactionDataReporter
        implements com.fenvetra.ee.util.javaspecific.Runnable,
        com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricReporter {

    static Logger logger;
    private static final String queueTypeKey;
    private static final String threadLocalEnabledKey;
    private static final String slotSizeKey;
    private static final String queueCapacityKey;
    private static final String queueCountKey;
    private static final String maxSlotCountKey;
    private static final int flushInterval;
    private static final float[][] loadScaleSteps;
    private static final String[] messages;

    private final BackgroundTransactionDataReporterQueueType queueType;

    private boolean threadLocalEnabled;
    private ArrayList<BlockingQueue<QueuedMetricTask>> blockingQueues;

    private volatile MetricSlot[] metricSlots;
    private volatile int queueCount;
    private volatile int roundRobinCounter;
    private volatile boolean started;

    private ScheduledTask scheduledTask;
    private long[] pendingCounts;
    private com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator[] pendingMetrics;
    private int flushCounter;
    private int queueCapacity;
    private int maxSlotCount;
    private int slotSize;

    private LongCounter requestCounter = new com.fenvetra.ee.util.javaspecific.ClockSource();
    private LongCounter hitCounter = new com.fenvetra.ee.util.javaspecific.ClockSource();

    private ThreadLocal<ConcurrentLinkedQueue<QueuedMetricTask>> threadQueues;
    private ThreadQueueRegistry threadQueueRegistry;

    public BackgroundTransactionDataReporter() {
        this.queueType = this.resolveQueueType();
        this.queueCount = StringUtils.parseInt(SystemProperties.getProperty(queueCountKey), 20);

        switch(QueueTypeSwitchMap.ordinalMap[this.queueType.ordinal()]) {
            case 1:
                this.blockingQueues = new ArrayList(this.queueCount);
                this.queueCapacity = StringUtils.parseInt(SystemProperties.getProperty(queueCapacityKey), 50000);

                for(int i = 0; i < this.queueCount; ++i) {
                    this.blockingQueues.add(i, new ArrayBlockingQueue(this.queueCapacity));
                }

                this.threadLocalEnabled = StringUtils.parseBoolean(SystemProperties.getProperty(threadLocalEnabledKey), false);
                if (this.threadLocalEnabled) {
                    this.threadQueues = new ThreadLocal();
                    this.threadQueueRegistry = new ThreadQueueRegistry();
                }
                break;
            case 2:
                this.maxSlotCount = StringUtils.parseInt(SystemProperties.getProperty(maxSlotCountKey), 50);
                this.slotSize = StringUtils.parseInt(SystemProperties.getProperty(slotSizeKey), 100);
                this.metricSlots = new MetricSlot[this.queueCount];

                for(int i = 0; i < this.queueCount; ++i) {
                    this.metricSlots[i] = new MetricSlot(this.slotSize);
                }
                break;
            default:
                break;
        }
    }

    private BackgroundTransactionDataReporterQueueType resolveQueueType() {
        String property = SystemProperties.getProperty(queueTypeKey);
        BackgroundTransactionDataReporterQueueType result;
        if (property != null) {
            result = (BackgroundTransactionDataReporterQueueType) EnumUtil.valueOf(BackgroundTransactionDataReporterQueueType.class, property);
            if (result == null) {
                logger.warn(messages[1] + property + messages[0]);
                result = BackgroundTransactionDataReporterQueueType.circular;
            }
        } else {
            result = BackgroundTransactionDataReporterQueueType.circular;
        }

        return result;
    }

    public void submit(long timestamp, com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator aggregator) {
        if (!this.started) {
            this.start();
        }

        switch(QueueTypeSwitchMap.ordinalMap[this.queueType.ordinal()]) {
            case 1:
                this.enqueueMetric(timestamp, aggregator);
                if (com.fenvetra.ee.agent.util.AgentFlags.controlFlag != 0) {
                    this.recordToSlot(timestamp, aggregator);
                }
                break;
            case 2:
                this.recordToSlot(timestamp, aggregator);
                break;
            default:
                break;
        }

        if (logger.isTraceEnabled()) {
            logger.trace(messages[7]);
        }

    }

    private void enqueueMetric(long timestamp, com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator aggregator) {
        int flags = com.fenvetra.ee.agent.util.AgentFlags.controlFlag;
        QueuedMetricTask newTask;
        if (this.threadLocalEnabled) {
            ConcurrentLinkedQueue threadLocalQueue = (ConcurrentLinkedQueue)this.threadQueues.get();
            if (threadLocalQueue == null) {
                threadLocalQueue = new ConcurrentLinkedQueue();
                this.threadQueues.set(threadLocalQueue);
                this.threadQueueRegistry.register(Thread.currentThread(), threadLocalQueue);
            }

            // Reuse a task returned to this thread's pool when one is available
            if (threadLocalQueue.isEmpty()) {
                newTask = new QueuedMetricRecord(timestamp, aggregator, Thread.currentThread());
                if (flags != 0) {
                    newTask = (QueuedMetricTask)threadLocalQueue.remove();
                    newTask.reset(timestamp, aggregator);
                }
            } else {
                newTask = (QueuedMetricTask)threadLocalQueue.remove();
                newTask.reset(timestamp, aggregator);
            }

            if (flags == 0) {
                this.blockingQueues.get(this.nextQueueIndex()).offer(newTask);
                return;
            }
        }

        newTask = new QueuedMetricRecord(timestamp, aggregator, (Thread)null);
        this.blockingQueues.get(this.nextQueueIndex()).offer(newTask);
    }

    private void recordToSlot(long timestamp, com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator aggregator) {
        this.requestCounter.increment();
        if (this.metricSlots[this.nextQueueIndex()].record(timestamp, aggregator)) {
            this.hitCounter.increment();
        }

    }

    private int nextQueueIndex() {
        int index = this.roundRobinCounter++ % this.queueCount;
        if (index < 0) {
            index = -index;
        }

        return index;
    }

    public void run() {
        switch(QueueTypeSwitchMap.ordinalMap[this.queueType.ordinal()]) {
            case 1:
                this.drainQueues();
                if (com.fenvetra.ee.agent.util.AgentFlags.controlFlag != 0) {
                    break;
                }
                return;
            case 2:
                break;
            default:
                return;
        }
        this.flushSlots();
    }

    private void drainQueues() {
        int flags = com.fenvetra.ee.agent.util.AgentFlags.controlFlag;
        Iterator iterator = this.blockingQueues.iterator();

        do {
            if (!iterator.hasNext()) {
                return;
            }

            BlockingQueue queue = (BlockingQueue)iterator.next();
            this.drainQueue(queue);
        } while (flags == 0);

    }

    private void drainQueue(BlockingQueue<QueuedMetricTask> queue) {
        int flags = com.fenvetra.ee.agent.util.AgentFlags.controlFlag;
        ArrayList result = new ArrayList(queue.size());
        queue.drainTo(result);
        Iterator iterator = result.iterator();

        do {
            if (!iterator.hasNext()) {
                return;
            }

            QueuedMetricTask task = (QueuedMetricTask)iterator.next();
            task.process();
            if (this.threadLocalEnabled) {
                // Hand the processed task back to its owning thread for reuse
                ConcurrentLinkedQueue threadLocalQueue = this.threadQueueRegistry.lookup(task.getThread());
                if (threadLocalQueue != null) {
                    threadLocalQueue.add(task);
                }
            }
        } while (flags == 0);

    }

    private void flushSlots() {
        int flags = com.fenvetra.ee.agent.util.AgentFlags.controlFlag;
        if (logger.isTraceEnabled()) {
            logger.trace(messages[6]);
        }

        MetricSlot[] slots = this.metricSlots;
        int slotCount = slots.length;

        for(int index = 0; index < slotCount; ++index) {
            MetricSlot metricSlot = slots[index];
            this.transferSlot(metricSlot);
            if (flags != 0) {
                break;
            }
        }

        if (this.flushCounter++ >= flushInterval) {
            this.evaluateLoad();
            this.flushCounter = 0;
        }

    }

    private void transferSlot(MetricSlot slot) {
        int flags = com.fenvetra.ee.agent.util.AgentFlags.controlFlag;
        int size = slot.size();
        if (this.pendingCounts == null) {
            this.pendingCounts = new long[(size + 1) * 2];
            this.pendingMetrics = new com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator[(size + 1) * 2];

            if (flags != 0) {
                this.pendingCounts = new long[(size + 1) * 2];
                this.pendingMetrics = new com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator[(size + 1) * 2];
            }
        } else if (size > this.pendingCounts.length) {
            this.pendingCounts = new long[(size + 1) * 2];
            this.pendingMetrics = new com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator[(size + 1) * 2];
        }

        slot.drainTo(this.pendingCounts, this.pendingMetrics);
        int recordCount = 0;
        int i = 0;

        while(i < this.pendingCounts.length && (this.pendingMetrics[i] != null || flags != 0)) {
            this.pendingMetrics[i].aggregate(this.pendingCounts[i]);
            this.pendingMetrics[i] = null;
            ++recordCount;
            ++i;
            if (flags != 0) {
                break;
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace(messages[5] + Integer.toString(recordCount) + messages[4]);
        }

    }

    private void evaluateLoad() {
        long requests = this.requestCounter.get();
        long hits = this.hitCounter.get();
        this.requestCounter.set(0L);
        this.hitCounter.set(0L);
        float hitRatio = requests > 0L ? (float)hits / (float)requests : 0.0F;
        if (hitRatio >= 0.01D) {
            this.scaleSlots(hitRatio);
        }

    }

    private void scaleSlots(float hitRatio) {
        int flags = com.fenvetra.ee.agent.util.AgentFlags.controlFlag;
        if (logger.isDebugEnabled()) {
            logger.debug(messages[3] + Float.toString(hitRatio));
        }

        float scaleFactor = 10.0F;

        // Pick the factor of the last step whose threshold the ratio has reached
        for(int i = 1; i < loadScaleSteps.length; ++i) {
            if (hitRatio < loadScaleSteps[i][0]) {
                scaleFactor = loadScaleSteps[i - 1][1];
                if (flags == 0) {
                    break;
                }
            }

            if (flags != 0) {
                break;
            }
        }

        int newQueueCount = (int)((float)this.queueCount * scaleFactor);
        if (newQueueCount > this.maxSlotCount) {
            newQueueCount = this.maxSlotCount;
        }

        if (newQueueCount > this.queueCount) {
            MetricSlot[] newSlotArray = new MetricSlot[newQueueCount];
            System.arraycopy(this.metricSlots, 0, newSlotArray, 0, this.queueCount);

            for(int i = this.queueCount; i < newQueueCount; ++i) {
                newSlotArray[i] = new MetricSlot(this.slotSize);
                if (flags != 0) {
                    break;
                }
            }

            this.metricSlots = newSlotArray;
            this.queueCount = newQueueCount;
            if (logger.isDebugEnabled()) {
                logger.debug(messages[2] + Integer.toString(this.queueCount));
            }

        }
    }

    private synchronized void start() {
        if (!this.started) {
            this.scheduledTask = AgentConfiguration.getScheduler().scheduleAtFixedRate(this, 0L, 100L, AgentTimeUnit.MILLISECONDS);
            this.started = true;
        }

    }

    public void onInit() {
    }

    public void clearAll() {
        int flags = com.fenvetra.ee.agent.util.AgentFlags.controlFlag;
        if (this.metricSlots != null) {
            MetricSlot[] slots = this.metricSlots;
            int slotCount = slots.length;

            for(int index = 0; index < slotCount; ++index) {
                MetricSlot slot = slots[index];
                if (slot != null) {
                    slot.clear();
                }

                if (flags != 0) {
                    break;
                }
            }
        }

        if (this.blockingQueues != null) {
            Iterator iterator = this.blockingQueues.iterator();

            do {
                if (!iterator.hasNext()) {
                    return;
                }

                BlockingQueue q = (BlockingQueue)iterator.next();
                q.clear();
            } while (flags == 0);
        }

    }

    private static char[] obfuscateChars(String chars) {
        char[] charArray = chars.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char)(charArray[0] ^ 120);
        }

        return charArray;
    }

    // XORs each character with a five-key cycle
    private static String deobfuscateString(char[] charArray) {
        for(int i = 0; i < charArray.length; ++i) {
            char c = charArray[i];
            int p;
            switch(i % 5) {
                case 0:
                    p = 52;
                    break;
                case 1:
                    p = 39;
                    break;
                case 2:
                    p = 126;
                    break;
                case 3:
                    p = 31;
                    break;
                default:
                    p = 120;
                    break;
            }

            charArray[i] = (char)(c ^ p);
        }

        return new String(charArray).intern();
    }

    static {
        String[] decryptedStrings = new String[8];
        queueCountKey = deobfuscateString(obfuscateChars(""));
        slotSizeKey = deobfuscateString(obfuscateChars(""));
        maxSlotCountKey = deobfuscateString(obfuscateChars(""));
        queueTypeKey = deobfuscateString(obfuscateChars(""));
        threadLocalEnabledKey = deobfuscateString(obfuscateChars(""));
        queueCapacityKey = deobfuscateString(obfuscateChars(""));
        decryptedStrings[0] = deobfuscateString(obfuscateChars(""));
        decryptedStrings[1] = deobfuscateString(obfuscateChars(""));
        decryptedStrings[2] = deobfuscateString(obfuscateChars(""));
        decryptedStrings[3] = deobfuscateString(obfuscateChars(""));
        decryptedStrings[4] = deobfuscateString(obfuscateChars(""));
        decryptedStrings[5] = deobfuscateString(obfuscateChars(""));
        decryptedStrings[6] = deobfuscateString(obfuscateChars(""));
        decryptedStrings[7] = deobfuscateString(obfuscateChars(""));
        messages = decryptedStrings;
        logger = Logger.getLogger(deobfuscateString(obfuscateChars("")));
        flushInterval = 50;
        // Hit-ratio thresholds and the slot scale factor used below each one
        loadScaleSteps = new float[][]{{0.0F, 1.25F}, {0.02F, 1.5F}, {0.1F, 2.0F}, {0.25F, 3.0F}, {0.5F, 5.0F}, {0.75F, 7.5F}, {1.0F, 10.0F}};
    }
}
