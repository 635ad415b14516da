/*
 * Times the calls of one thread's transaction for hotspots. Calls in progress sit on a stack of
 * method indexes with their start times and exit flags, while finished calls add three ints each
 * to runData; all these arrays are sized once from the capacity. Static members are shared by all
 * threads: the clock, the CPU time reader, and the array and thread-local registered by the agent
 * side. resetData rewinds the pointers for a new transaction without clearing the arrays.
 */
package com.fenvetra.ee.agent.appagent.boot.hotspot;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * One thread's hotspot timings for the transaction it runs: a stack of the timed calls in
 * progress and, for each finished call, three ints of run data (method index, start and end
 * offset from the transaction start). {@link #currentTime} is a millisecond clock kept by a
 * daemon thread, cheaper to read than the system clock.
 */
public class BootHotspotData {

    /**
     * Written about once a millisecond by the clock thread, so reads may lag the system clock by a
     * millisecond or so.
     */
    public static volatile long currentTime = System.currentTimeMillis();
    public static final ThreadCPUGetter threadCPUGetter = new ThreadCPUGetter();
    private static volatile BootHotspotData[] hotspotArray;
    private static volatile ThreadLocal<BootHotspotData> hotspotThreadLocal;

    /**
     * Taken once from the agent-side owner when the object is built; later changes to its trim
     * threshold are not seen.
     */
    public final int HOTSPOT_TRIM_THRESHOLD_MS;
    public long txnStartTime;
    public long mostRecentTime;
    public boolean collectCPU;
    public boolean corrupted;
    public boolean tolerateStackCorruption;
    public int dataPtr;
    public int stackPtr;
    public int callCount;
    /**
     * Method indexes of the calls in progress, stackPtr deep; being short, the sign bit is free to
     * carry the exit mark.
     */
    public final short[] stack;
    public final int[] startTime;
    public final boolean[] isExitPoint;
    /**
     * Three ints per call, so a capacity of 100 holds 300 ints.
     */
    public final int[] runData;
    private final INonBootHotspotData nonBootHotspotData;
    private String txnName;
    private long btId;

    static {
        // Started once, when the class loads, by the class's static initializer.
        Thread clock = new Thread("hotspot clock") {
            public void run() {
                while (true) {
                    currentTime = System.currentTimeMillis();
                    try {
                        // Sleeping 1 ms keeps the clock fine enough for millisecond timings at
                        // little cost.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // Interrupting the thread ends it, and currentTime stops changing.
                        return;
                    }
                }
            }
        };
        // A daemon, so this endless loop never keeps the JVM from exiting.
        clock.setDaemon(true);
        clock.start();
    }

    /**
     * The capacity limits both how deep calls can nest and how many calls runData holds.
     */
    public BootHotspotData(INonBootHotspotData nonBootHotspotData, int capacity) {
        this.nonBootHotspotData = nonBootHotspotData;
        this.HOTSPOT_TRIM_THRESHOLD_MS = nonBootHotspotData.getTrimThreshold();
        this.stack = new short[capacity];
        this.startTime = new int[capacity];
        this.isExitPoint = new boolean[capacity];
        this.runData = new int[capacity * 3];
    }

    public static void setHotspotArray(BootHotspotData[] hotspots) {
        hotspotArray = hotspots;
    }

    public static void setHotspotThreadLocal(ThreadLocal<BootHotspotData> threadLocal) {
        hotspotThreadLocal = threadLocal;
    }

    /** Whether the JVM times threads' CPU, so that hotspots may be timed in CPU time. */
    public static boolean isGlobalCollectCPU() {
        // Both checks must pass: supported but disabled still gives false.
        return threadCPUGetter.bean.isThreadCpuTimeSupported() && threadCPUGetter.bean.isThreadCpuTimeEnabled();
    }

    /** Reports a failure of the hotspot timing on standard error, where a boot-side class can. */
    public static void gotException(Throwable t, String where) {
        System.err.println("hotspot timing failed in " + where + ": " + t);
    }

    public INonBootHotspotData getNonBootHotspotData() {
        return nonBootHotspotData;
    }

    public void setCollectCPU(boolean collectCPU) {
        this.collectCPU = collectCPU;
    }

    public void setTxnName(String txnName) {
        this.txnName = txnName;
    }

    public String getTxnName() {
        return txnName;
    }

    public void setBTid(long btId) {
        this.btId = btId;
    }

    public long getBtId() {
        return btId;
    }

    public long getTxnStartTime() {
        return txnStartTime;
    }

    public void setTolerateStackCorruption(boolean tolerate) {
        this.tolerateStackCorruption = tolerate;
    }

    /**
     * Only counters and the corruption flag are reset; the arrays keep their old values, the
     * transaction name stays, and stale slots are overwritten as the pointers advance.
     */
    public void resetData() {
        dataPtr = 0;
        stackPtr = 0;
        callCount = 0;
        corrupted = false;
    }

    /**
     * Initialized means a transaction name has been set.
     */
    public boolean isInitialized() {
        return txnName != null;
    }

    public boolean isCorrupted() {
        return corrupted;
    }

    public int getCallCount() {
        return callCount;
    }

    public int getDataPtr() {
        return dataPtr;
    }

    public int size() {
        return dataPtr;
    }

    public int getStackPtr() {
        return stackPtr;
    }

    public int[] getRunData() {
        return runData;
    }

    public boolean isLastHotspotAnExitPoint() {
        // An empty stack gives false.
        return stackPtr > 0 && isExitPoint[stackPtr - 1];
    }

    /** Marks the call on top of the stack as an exit point, in the sign bit of its stack entry. */
    public void markStackPointerAsExit() {
        if (stackPtr > 0) {
            // Sets the top bit: an entry of 5 becomes 0x8005, a negative short, so a stored index
            // must stay below 0x8000 to keep the mark apart from it.
            stack[stackPtr - 1] |= (short) 0x8000;
        }
    }

    public String toString() {
        return txnName + " calls=" + callCount + " data=" + dataPtr + " stack=" + stackPtr + (corrupted ? " corrupted" : "");
    }

    /** CPU time of the current thread, in nanoseconds. */
    public static final class ThreadCPUGetter {
        private final ThreadMXBean bean = ManagementFactory.getThreadMXBean();

        public long getCPUTimeForCurrentThread() {
            // In nanoseconds, for the calling thread only.
            return bean.getCurrentThreadCpuTime();
        }
    }
}
