package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.ReentrantAgentLock;
import com.fenvetra.ee.util.spi.AgentCondition;
import com.fenvetra.ee.util.spi.AgentLock;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A lock-guarded ring buffer of pairs of a long value and a MetricAggregator.
 * Writers block while the buffer is full; the buffer can be resized and reports how often writers had to block.
 */
class MetricRingBuffer {
    static Logger LOGGER = Logger.getLogger(xorToString(toXorChars("")));

    // The buffer of values, accessed through readIndex and writeIndex.
    private long[] values;

    // The MetricAggregator objects, one for each item in the values collection.
    private MetricAggregator[] entries;

    // The index between 0 and capacity into which the next value will be written.  This 
    // advances every time a value is written, and is reset to 0 when it wraps around the end
    // of its storage.
    private int writeIndex = 0;

    // The index between 0 and capacity at which the next value will be read.  This 
    // advances every time a value is read, and is reset to 0 when it wraps around the end
    // of its storage.
    private int readIndex = 0;

    // The number of Threads that have blocked while waiting for the buffer to have a free slot.
    private int waiterCount;

    // The size of values and entries.
    private int capacity;

    // The number of items written into the ring buffer that have not yet been removed.
    private volatile int count;

    // The number of calls to add that have been made since the last call to takeBlockRatio.
    private volatile int totalAdds;

    // The number of calls to add that have blocked on a waiter slot since the last call to takeBlockRatio.
    private volatile int blockedAdds;

    private final AgentLock lock;

    private final AgentCondition condition;

    private static final String[] strings =  { xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")) };
    
    /**
     * Create a new buffer with the specified capacity.
     * @param capacity The number of insertions that can be performed before inserting Threads are blocked.
     */
    MetricRingBuffer(int capacity) {
        this.capacity = capacity;
        values = new long[this.capacity];
        entries = new MetricAggregator[this.capacity];
        lock = new ReentrantAgentLock();
        condition = lock.newCondition();
    }

    /**
     * Adds a single value to the ring buffer.  If the ring buffer is full of items that have not been removed, the
     * calling thread will block until there is a free slot.  This method is synchronized on this instance's lock.
     * @param value The value to insert.
     * @param entry The MetricAggregator instance that pairs with the value.
     */
    void add(long value, MetricAggregator entry) {
        lock.lock();
        try {
            // Attempt to insert a value into the ring buffer, waiting if necessary.
            if (count == capacity) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(strings[5]);
                }
                blockedAdds++;
                do {
                    waiterCount++;
                    condition.await();
                    waiterCount--;
                } while (count == capacity);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(strings[4]);
                }
            }

            // We now know there is room in the buffer for our insert.
            values[writeIndex] = value;
            entries[writeIndex] = entry;

            // Update our count, our addition count, and increment our write index.  If we reach the end of the allocated 
            // buffer, reset our write index to 0.
            writeIndex = advanceIndex(writeIndex, 1);
            count++;
            totalAdds++;

        } catch (InterruptedException ex) {
            // An interrupted waiter gives up without inserting.
            waiterCount--;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds a batch of multiple values to the ring buffer.  If the ring buffer does not have room for the whole batch, the
     * calling thread will block until it has.  This method is synchronized on this instance's lock.
     * @param values The values to insert.
     * @param entries The MetricAggregator instances that pair with the values.
     * @param number The number of values to insert.
     */
    void addBatch(long[] values, MetricAggregator[] entries, int number) {
        int flag = AgentFlags.controlFlag;
        lock.lock();
        try {
            int additionCount = number;

            // Attempt to insert a value into the ring buffer, waiting if necessary.
            if (count + additionCount > capacity) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(strings[2]);
                }
                blockedAdds++;
                do {
                    waiterCount++;
                    condition.await();
                    waiterCount--;
                } while (count + additionCount > capacity);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(strings[3]);
                }
            }

            // We now know there is room in the buffer for our batch of inserts.
            for (int i = 0; i < number; i++) {
                this.values[writeIndex] = values[i];
                this.entries[writeIndex] = entries[i];

                // Increment our write index.  If we reach the end of the allocated buffer, reset our write index to 0.
                writeIndex = advanceIndex(writeIndex, 1);
                if (flag != 0) {
                    break;
                }
            }

            // Update our count and our addition count.
            count += additionCount;
            totalAdds += 1;

        } catch (InterruptedException ex) {
            // An interrupted waiter gives up without inserting.
            waiterCount--;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Given a source index, return the index some desired number of elements away, taking into account the ring buffer
     * nature of the collection.
     */
    private int advanceIndex(int sourceIndex, int delta) {
        int answer = sourceIndex + delta;
        if (answer >= capacity) {
            answer = delta - (capacity - sourceIndex);
        }
        return answer;
    }

    /**
     * Moves up to timings.length buffered items, oldest first, into the provided buffers.
     * No error checking is done on this method - it is the caller's responsibility
     * to make sure that the buffers are not null and are the same size.
     * @param timings The buffer in which to place the values.
     * @param entries The buffer in which to place the MetricAggregator paired with each value.
     */
    void drainTo(long[] timings, MetricAggregator[] entries) {
        lock.lock();
        try {
            if (count > 0) {
                int copyCount = count > timings.length ? timings.length : count;
                // If the items to copy wrap past the end of the storage, copy them in two parts.
                if (readIndex + copyCount > capacity) {
                    // The number of elements that can be copied before reaching the end of the array.
                    int copyUntilEndOfArray = capacity - readIndex;
                    int copyAfterEndOfArray = copyCount - copyUntilEndOfArray;
                    System.arraycopy(values, readIndex, timings, 0, copyUntilEndOfArray);
                    System.arraycopy(values, 0, timings, copyUntilEndOfArray, copyAfterEndOfArray);
                    System.arraycopy(this.entries, readIndex, entries, 0, copyUntilEndOfArray);
                    System.arraycopy(this.entries, 0, entries, copyUntilEndOfArray, copyAfterEndOfArray);
                    if (AgentFlags.controlFlag != 0) {
                        System.arraycopy(values, readIndex, timings, 0, copyCount);
                        System.arraycopy(this.entries, readIndex, entries, 0, copyCount);
                    }
                } else {
                    // Copy the values to the buffers provided by the caller.
                    System.arraycopy(values, readIndex, timings, 0, copyCount);
                    System.arraycopy(this.entries, readIndex, entries, 0, copyCount);
                }
                consume(copyCount);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(strings[0] + Integer.toString(copyCount) + strings[1]);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Remove the first n items from the buffer, leaving the remaining items in the same order.  This method is
     * not synchronized.  All item removals from the ring buffer should go through this utility method so that
     * the readIndex, waiterCount, and count fields can remain consistent.
     * @param n The number of items to remove from the ring buffer's queue of items.
     */
    private void consume(int n) {

        // Remove the items from the front of the queue.
        count -= n;
        readIndex = advanceIndex(readIndex, n);

        // Notify the waiting threads that they can continue now that there is room in the collection.
        if (waiterCount > 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(strings[6] + Integer.toString(waiterCount) + strings[7]);
            }
            for (int i = 0; i < waiterCount; i++) {
                condition.signal();
            }
        }
    }

    /**
     * The number of slots in the buffer.
     * This method is not synchronized.
     */
    int capacity() {
        return values.length;
    }

    /**
     * The number of items currently held by this collection.
     * This method is not synchronized.
     */
    int size() {
        return count;
    }

    /**
     * Attempt to resize the buffer to a new capacity and copy its contents to the new buffers.
     * If the new capacity is smaller than the number of items held, then the resize will fail and not
     * modify the internal data stored in this buffer.
     * @param newCapacity The new maximum number of slots to hold values in the ring buffer.
     */
    void resize(int newCapacity) {
        lock.lock();
        try {
            if (newCapacity < count) {
                return;
            }

            // Attempt to create new storage for the values and the MetricAggregator references.
            long[] newValues = new long[newCapacity];
            MetricAggregator[] newEntries = new MetricAggregator[newCapacity];

            // Now that we have our new buffers, copy the current contents into the new buffers.  Draining
            // lowers the count, so it is restored afterwards.
            int retainedCount = count;
            drainTo(newValues, newEntries);
            count = retainedCount;

            // Reset the write index to the number of items in the collection.  If that equals or is greater than
            // the capacity, wrap around to 0 - in this case, the buffer will be full.
            readIndex = 0;
            writeIndex = count;
            if (writeIndex >= newCapacity) {
                writeIndex = 0;
            }

            values = newValues;
            entries = newEntries;
            capacity = newCapacity;

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(strings[8] + Integer.toString(newCapacity));
            }

            // Notify the waiting threads that they can continue now that there is room in the collection.
            if ((waiterCount > 0) && (newCapacity > count)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(strings[9] + Integer.toString(waiterCount) + strings[7]);
                }
                for (int i = 0; i < waiterCount; i++) {
                    condition.signal();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The ratio of blocked adds to all adds since the previous call, or 0 if there were no adds.
     * Both counters are reset by this call.
     */
    float takeBlockRatio() {
        float answer = 0f;
        if (totalAdds > 0) {
            answer = (float) blockedAdds / totalAdds;
        }
        totalAdds = 0;
        blockedAdds = 0;
        return answer;
    }

    /**
     * Clears all the data in the ring buffer without inserting it for aggregation.
     * Nothing is cleared while writers are waiting.
     */
    void clear() {
        lock.lock();
        try {
            if (waiterCount == 0) {
                count = 0;
                readIndex = 0;
                writeIndex = 0;
            }
        } finally {
            lock.unlock();
        }

    }
    private static char[] toXorChars(String s)
    {
        char[] c = s.toCharArray();

        if (c.length == 1) c[0] ^= 62;

        return c;
    }

    // The XOR key cycles through 76, 112, 33, 47 and 62 by position.
    private static String xorToString(char[] c) {
        int len;
        
        len = c.length;
        for (int i = 0; i < len; i++) {
            c[i] ^= (i % 5 == 0 ? 76 : (i % 5 == 1 ? 112 : (i % 5 == 2 ? 33 : (i % 5 == 3 ? 47 : 62))));
        }
        return new String(c).intern();
    }
}
