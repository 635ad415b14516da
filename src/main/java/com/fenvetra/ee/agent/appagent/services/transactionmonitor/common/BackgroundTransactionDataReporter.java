package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricDataReporter;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.ThreadKeyedStore;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Agent background task that reads buffered metric data and passes it on
 * to the metric aggregators.
 * 
 * @see BackgroundTransactionDataReporterQueueType 
 *
 */
public class BackgroundTransactionDataReporter implements AgentRunnable, MetricDataReporter {
    
    static {
        String[] strings = new String[10];
        
        QUEUE_COUNT_KEY = decode(toChars(""));
        
        QUEUE_TYPE_KEY = decode(toChars(""));

        BUCKET_COUNT_KEY = decode(toChars(""));

        BATCH_ENABLED_KEY = decode(toChars(""));
        
        QUEUE_CAPACITY_KEY = decode(toChars(""));
        
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        decodedStrings = strings;
        logger = Logger.getLogger(decode(toChars("")));
    }
    
    /** Period of the scheduled run in milliseconds */
    private static final int REPORT_PERIOD_MS = 200;
    
    /** Number of runs between two adjustments of the ring buffer sizes */
    private static final int FLUSH_INTERVAL = 50;
    
    private final static float [][] BUCKET_SCALE_TABLE = { 
        {0.00f, 1.25f}, 
        {0.02f, 1.50f}, 
        {0.10f, 2.00f},  
        {0.25f, 3.00f},  
        {0.50f, 5.00f},  
        {0.75f, 7.50f},  
        {1.00f,10.00f}};
    
    private int flushCounter;
    
   
    /** Create instance and initialize the queues or ring buffers for the configured queue type. */
    public BackgroundTransactionDataReporter() {
        queueType = readQueueType();
        switch (queueType) {
        case circular:
            int bucketCount = StringUtils.parseInt(SystemProperties.getString(BUCKET_COUNT_KEY), 100);
            buckets = new MetricRingBuffer[queueCount];
            for (int i =0; i < queueCount; i++)
                buckets[i] = new MetricRingBuffer(bucketCount);
            
            threadDataStore = 
                new ThreadKeyedStore(ThreadMetricAccumulator.class, THREAD_TIME_THRESHOLD);

            transactionMonitor = TransactionMonitorService4.getAgentContext();
            break;
            
        case linked:
            queues = new ArrayList<BlockingQueue<QueuedMetricTask>>(queueCount);
            for (int i = 0; i < queueCount; i++) {
                BlockingQueue<QueuedMetricTask> q = new ArrayBlockingQueue<QueuedMetricTask>(queueCapacity); 
                queues.add(i, q);
            }
            
            // When this flag is set, each thread with metric data to record
            // has its own queue of reusable metric tasks. Tasks are sent
            // across the shared queues and, once executed, are returned to
            // the queue of the thread that produced them. A registry of
            // thread queues is maintained to help in the return of the tasks.
            batchEnabled = StringUtils.getBool(SystemProperties.getString(BATCH_ENABLED_KEY), false);
            if (batchEnabled) {
                threadLocalQueues = new ThreadLocal<ConcurrentLinkedQueue<QueuedMetricTask>>();
                queueRegistry = new ThreadQueueRegistry();
            }
            break;
        }
    }
    
    /**
     * Read the system properties for thread task queue type and return the
     * corresponding enumerated value.  If the value is not defined or not
     * valid, circular is returned.
     * 
     * @return circular or linked thread task queue
     */
    private BackgroundTransactionDataReporterQueueType readQueueType() {
        BackgroundTransactionDataReporterQueueType result;
        String type = SystemProperties.getString(QUEUE_TYPE_KEY);
        if (type != null) {
            result = 
                (BackgroundTransactionDataReporterQueueType)EnumUtil.fromString(
                    BackgroundTransactionDataReporterQueueType.class, type);
            if (result == null) {
                logger.warn(decodedStrings[1] + type + decodedStrings[0]);
                result = BackgroundTransactionDataReporterQueueType.circular;
            }
        }
        else 
            result = BackgroundTransactionDataReporterQueueType.circular;
        return result;
    }
    
    /** 
     * Record metric data provided by an instrumentation snippet.
     *  
     * @param value measured value
     * @param timer metric aggregator object
     */
    public void submit(long value, MetricAggregator timer) {
        switch (queueType) {
        case linked:
            enqueue(value, timer);
            if (AgentFlags.direct != 0)                
                recordDirect(value, timer);
            break;
            
        case circular:
            recordDirect(value, timer);
            break;
        }
        
        if (logger.isTraceEnabled()) 
            logger.trace(decodedStrings[4]);
        
        if (!scheduled) 
            scheduleTimer();
    }
    
    /**
     * Add metric data to a task queue for processing by the background run.
     * 
     * @param value measured value
     * @param timer metric aggregator object
     */
    private void enqueue(long value, MetricAggregator timer) {
        QueuedMetricTask task = null;
        int direct = AgentFlags.direct;
        
        if (batchEnabled) {
            ConcurrentLinkedQueue<QueuedMetricTask> q = threadLocalQueues.get();
            if (q == null) {
                q = new ConcurrentLinkedQueue<QueuedMetricTask>();
                threadLocalQueues.set(q);
                queueRegistry.register(Thread.currentThread(), q);
            }
            if (q.isEmpty()) {
                task = new QueuedMetricRecord(value, timer, Thread.currentThread());  
                if (direct != 0) {
                    task = q.remove();
                    task.reuse(value, timer);
                }
            }
            else {
                task = q.remove();
                task.reuse(value, timer);
            }
            
            if (direct == 0) {
                queues.get(nextQueueIndex()).offer(task);
                return;
            }
        }
        
        task = new QueuedMetricRecord(value, timer, null);
        queues.get(nextQueueIndex()).offer(task);
    }
    
    /**
     * Get the index for the next queue or ring buffer, incrementing the 
     * index counter.
     * @return  queue index
     */
    private int nextQueueIndex() {
        int index = nextQueueIndex++ % queueCount;
        if (index < 0)
            index = -index;
        return index;
    }
    
    /** 
     * Record metric data directly.
     * @param value measured value
     * @param timer metric aggregator object
     */
    private void recordDirect(long value, MetricAggregator timer) {
        if (TransactionMonitorService4.getAgentContext().getCurrentRunContext() != null) {
            recordToThreadData(value, timer);
            if (AgentFlags.direct == 0)
                return;
        }

        timer.record(value);
    }
    
    /** Start the timer if it is not running. */
    private synchronized void scheduleTimer() {
        if (!scheduled) {
            timerHandle =  AgentConfiguration.getInstance()
                    .schedule(this, 0L, REPORT_PERIOD_MS, AgentTimeUnit.MILLISECONDS);
            scheduled = true;
        }
    }
    
    /**
     * Drain the task queues or flush the ring buffers, depending on the
     * queue type.
     */
    public void run() {
        try {
            switch (queueType) {
            case linked:
                drainAllQueues();
                if (AgentFlags.direct != 0) {
                    break;
                }
                else {
                    return;
                }
                
            case circular:
                break;

            default:
                return;
            }
            processBuckets();
        } catch(Throwable ex) {
            logger.error(decodedStrings[6] + ex.toString() + 
                            decodedStrings[5], ex);
        }
    }
    
    /**
     * Drain queued metric data and process them.
     */
    private void drainAllQueues() {
        int direct = AgentFlags.direct;
        for (BlockingQueue<QueuedMetricTask> queue : queues) {
            drainQueue(queue);
            if (direct != 0)
                break;
        }
    }

    /**
     * Drain a metric tasks queue and run each of the tasks that are read.
     * @param queue queue containing metric tasks to process
     */
    private void drainQueue(BlockingQueue<QueuedMetricTask> queue) {
        int direct = AgentFlags.direct;
        // if batchEnabled is set, the executed tasks are returned to the
        // queues of the threads that produced them.
        List<QueuedMetricTask> tasks = new ArrayList<QueuedMetricTask>(queue.size());
        queue.drainTo(tasks);
        for (QueuedMetricTask task : tasks) {
            task.execute();         
            if (batchEnabled) {
                ConcurrentLinkedQueue<QueuedMetricTask> threadQueue = 
                    queueRegistry.lookup(task.getThread());
                if (threadQueue != null)
                    threadQueue.add(task);
            }
            if (direct != 0)
                break;
        }
    }
    
    /**
     * Process data accumulated in ring buffers, adjusting the size of the
     * buffers every FLUSH_INTERVAL runs.
     */
    private void processBuckets() {
        int direct = AgentFlags.direct;
        if (logger.isTraceEnabled()) 
            logger.trace(decodedStrings[9]);
        boolean adjust = false;
        if (flushCounter++ >= FLUSH_INTERVAL) {
            flushCounter = 0;
            adjust = true;
        }
        final MetricRingBuffer[] buckets = this.buckets;
        final int bucketCount = buckets.length;
        for (int i = 0; i < bucketCount; i++) {
            MetricRingBuffer b = buckets[i];
            flushBucket(b, adjust);
            if (direct != 0)
                break;
        }
    }

    /**
     * Aggregate the values that have accumulated in a ring buffer.
     * 
     * @param buffer ring buffer containing the values to be aggregated
     * @param adjust set if the method should adjust the size of the ring buffer
     */
    private void flushBucket(MetricRingBuffer buffer, boolean adjust) {
        int direct = AgentFlags.direct;
        int count = buffer.size();
        if (bucketCounts != null) {
            if (count > bucketCounts.length) {
                bucketCounts = new long[(count+1)*2];
                bucketTasks = new MetricAggregator[(count+1)*2];
                    if (direct != 0) {
                        bucketCounts = new long[(count+1)*2];
                        bucketTasks = new MetricAggregator[(count+1)*2];   
                    }
            
            }
        }
        else {
            bucketCounts = new long[(count+1)*2];
            bucketTasks = new MetricAggregator[(count+1)*2];
        }
        buffer.drainTo(bucketCounts, bucketTasks);

        int bucketEntryCount = 0;
        for (int n = 0; n < bucketCounts.length;n++) {
            if (bucketTasks[n] ==  null && direct == 0) {
                break; 
            }
            bucketTasks[n].record(bucketCounts[n]);
            bucketTasks[n] =  null;
            bucketEntryCount++;
            if (direct != 0)
                break;
        }
        if (logger.isTraceEnabled()) {
            logger.trace(decodedStrings[8] + Integer.toString(bucketEntryCount) + 
                            decodedStrings[7]);
        }
                    
        if (adjust) 
            adjustBucketSize(buffer);
    }
    
    /**
     * Adjust the size of the ring buffer based on its block ratio.  
     * The size is increased by the factors specified in {@link #BUCKET_SCALE_TABLE},
     * up to the queue capacity.
     * @param buffer ring buffer to be resized
     */
    private void adjustBucketSize(MetricRingBuffer buffer) {
        int direct = AgentFlags.direct;
        if (buffer.capacity() < queueCapacity) {
            float blockRatio = buffer.takeBlockRatio();
            if (blockRatio > 0.0) {
                float scale = 10.0f;
                for (int i = 1; i < BUCKET_SCALE_TABLE.length; i++) {
                    if (blockRatio < BUCKET_SCALE_TABLE[i][0]) {
                        scale = BUCKET_SCALE_TABLE[i-1][1];
                        if (direct == 0)
                            break;
                    }
                    if (direct != 0)
                        break;
                }
                int newSize = (int) (buffer.capacity() * scale);
                if (newSize > queueCapacity)
                    newSize = queueCapacity;
                buffer.resize(newSize);
            }
        }
    }
    
    // accumulator used by the most recent recording call
    private ThreadMetricAccumulator lastData = null;
    
    /** 
     * Return a metric data buffer that is assigned to the currently executing
     * thread.
     *  
     * @return metric data buffer assigned to the current thread
     */
    private ThreadMetricAccumulator currentThreadData() {
        int direct = AgentFlags.direct;
        ThreadMetricAccumulator data = lastData;
        Thread currentThread = Thread.currentThread();
        
        if ((data == null) || 
            (data.threadId != currentThread.getId())) {
            
            long threadId = currentThread.getId();
            if (threadId < THREAD_TIME_THRESHOLD) {
                // use the thread store, keyed by the thread
                data = (ThreadMetricAccumulator)threadDataStore.get(currentThread);
                if (direct != 0) 
                    data = (ThreadMetricAccumulator)threadData.get();
            }
            else {
                // use the thread local variable
                data = (ThreadMetricAccumulator)threadData.get();
            }
            if (data == null) {
                // create a new buffer for this thread
                data = new ThreadMetricAccumulator();
                
                if (threadId < THREAD_TIME_THRESHOLD) {
                    threadDataStore.put(currentThread, data);
                    if (direct == 0) 
                        return data;
                }
                threadData.set(data);
            }
        }
        return data;
    }
    
    /** 
     * Record a value to the thread buffer, moving the buffer contents to a
     * ring buffer when the thread buffer reports that it is full.
     *  
     * @param value measured value
     * @param timer metric aggregator 
     */
    private void recordToThreadData(long value, MetricAggregator timer) {
        // place data in buffer
        ThreadMetricAccumulator buffers =  currentThreadData();
        if (buffers.record(value, timer)) {
            MetricRingBuffer bucket = buckets[nextQueueIndex()];
            bucket.addBatch(buffers.values,buffers.counts,buffers.size);
            buffers.reset();
        }
        lastData = buffers;
    }

    /** Flush thread data to the ring buffer. */
    public void flushThreadData() {
        switch (queueType) {
        case circular:
            ThreadMetricAccumulator buffers =  currentThreadData();
            
            if (buffers.size > 0) {
                MetricRingBuffer bucket = buckets[nextQueueIndex()];
                bucket.addBatch(buffers.values,buffers.counts,buffers.size);
                buffers.reset();
            }
            lastData = buffers;
            break;
        }
    }

    /** Reset all thread buffers, ring buffers and task queues. */
    public void reset() {
        int direct = AgentFlags.direct;
        try {
            threadData.clear();
        }
        catch (ReflectionException2 ex) {
            logger.error(decodedStrings[2] + ex.toString() + decodedStrings[3], ex);
        }
        // clear the ring buffers
        if (buckets != null) {
            for (MetricRingBuffer bucket : buckets) {
                if (bucket != null) {
                    bucket.clear();
                }
                if (direct != 0) 
                    break;
            }
        }
        lastData = null;
        if (threadDataStore != null)
            threadDataStore.clear();
        
        if (queues != null)
            for (BlockingQueue<QueuedMetricTask> queue : queues) {
                queue.clear();
                    if (direct != 0) 
                        break;
            }
    }
    
    
    /** key constants: queue configuration read from system properties */
    
    // Property setting defining the initial size of circular queue ring buffers,
    // the default setting is 100
    private static final String BUCKET_COUNT_KEY;
    
    // Property setting defining whether executed tasks are returned to the
    // queues of their threads. The default setting is false.
    private static final String BATCH_ENABLED_KEY;
    
    // Property setting defining the type of task queue to use (circular/linked).
    private static final String QUEUE_TYPE_KEY;
    
    // defines the number of task queues or ring buffers
    private static final String QUEUE_COUNT_KEY;
    
    // defines the capacity of the task queues and the maximum ring buffer size
    private static final String QUEUE_CAPACITY_KEY;
    
    // queue type being used
    private final BackgroundTransactionDataReporterQueueType queueType;

    // linked queue members
    private boolean batchEnabled;

    private ArrayList<BlockingQueue<QueuedMetricTask>> queues;
    
    // circular queue members
    private MetricRingBuffer [] buckets;
    
    // data structures used by the background run for flushing the ring buffers
    private long[] bucketCounts;
    private MetricAggregator[] bucketTasks;
    
    private final int queueCount = StringUtils.parseInt(SystemProperties.getString(QUEUE_COUNT_KEY), 50);
    
    // round-robin index of the next queue or ring buffer
    private volatile int nextQueueIndex = 0;
    
    private volatile boolean scheduled;
    private final int queueCapacity = 
        StringUtils.parseInt(SystemProperties.getString(QUEUE_CAPACITY_KEY), 50000);
    private ScheduledTask timerHandle;

    // members for returning executed tasks to their threads
    private ThreadLocal<ConcurrentLinkedQueue<QueuedMetricTask>> threadLocalQueues;
    private ThreadQueueRegistry queueRegistry;
    
    private AgentContext transactionMonitor;
    private ThreadKeyedStore<ThreadMetricAccumulator> threadDataStore;
    private final ClearableThreadLocal<ThreadMetricAccumulator> threadData = new ClearableThreadLocal<>();
        
    private static final int THREAD_TIME_THRESHOLD = 1000;
    
    static Logger logger;

    private static final String[] decodedStrings;
    
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4b;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 106;
                break;
            case 1:
                key = 84;
                break;
            case 2:
                key = 11;
                break;
            case 3:
                key = 25;
                break;
            default:
                key = 75;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
