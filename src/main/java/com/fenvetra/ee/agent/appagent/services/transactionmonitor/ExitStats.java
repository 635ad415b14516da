package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The count of asynchronous transactions seen for one entry point, and when the last one was seen.
 */
public class ExitStats {

    private final String name;
    private final TransactionEntryPointType entryPointType;
    private final IConfigurationChannel configurationChannel;
    private final AtomicLong count = new AtomicLong();
    private volatile long lastSeen = System.currentTimeMillis();
    private volatile int flags;

    public ExitStats(String name, TransactionEntryPointType entryPointType, IConfigurationChannel configurationChannel) {
        this.name = name;
        this.entryPointType = entryPointType;
        this.configurationChannel = configurationChannel;
    }

    public String getName() {
        return name;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public void addCount(int n) {
        count.addAndGet(n);
        lastSeen = System.currentTimeMillis();
    }

    public boolean hasData() {
        return count.get() > 0;
    }

    /** @return true while no transaction has been counted here, so that dropping it loses nothing */
    public boolean canBeRemoved() {
        return !hasData();
    }

    /** @return the milliseconds since a transaction was last counted here */
    public long getIdleTime() {
        return System.currentTimeMillis() - lastSeen;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        return name + " [" + entryPointType + "] " + count.get();
    }
}
