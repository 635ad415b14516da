/*
 * Keeps one shared list of memory pools that callers register, and answers whether every
 * registered pool still has room. A pool counts as full when its usage threshold is both supported
 * and exceeded, or when its defined maximum is reached. With no pools registered, the answer is
 * true.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The memory pools that hold the JVM's class data, and whether they have room left for retransformed classes.
 */
final class JvmInfo {

    private static final JvmInfo INSTANCE = new JvmInfo();

    private final List<MemoryPoolMXBean> pools = new CopyOnWriteArrayList<MemoryPoolMXBean>();

    static JvmInfo getInstance() {
        return INSTANCE;
    }

    void registerPool(MemoryPoolMXBean pool, ServiceContext2 context) {
        // Registering the same pool twice keeps a single entry.
        if (!pools.contains(pool)) {
            pools.add(pool);
        }
    }

    boolean isPermGenAvailable() {
        for (MemoryPoolMXBean pool : pools) {
            if (pool.isUsageThresholdSupported() && pool.isUsageThresholdExceeded()) {
                return false;
            }
            MemoryUsage usage = pool.getUsage();
            // A max of -1 means the pool has no defined limit, so only the threshold can mark it
            // full. For example, a max of 64 MB with 64 MB used gives false.
            if (usage != null && usage.getMax() >= 0 && usage.getUsed() >= usage.getMax()) {
                return false;
            }
        }
        return true;
    }
}
