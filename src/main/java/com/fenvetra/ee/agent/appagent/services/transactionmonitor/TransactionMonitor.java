/*
 * Static access point: a volatile discovery flag any thread can set and read, plus lookups that
 * forward to TransactionMonitorService4.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * The static face of transaction monitoring the kernels and interceptors reach: the discovery switch, the entry point
 * handlers by type, and the running monitor (the common service).
 */
public class TransactionMonitor {

    /**
     * Volatile so that a change made on one thread is seen by interceptors on other threads
     * without locking.
     */
    public static volatile boolean discoveryEnabled;

    public static EntryPointDelegate getEntryPointHandler(TransactionEntryPointType type) {
        // Indexed by the type's ordinal, so a null type throws NullPointerException before the
        // array is read.
        return TransactionMonitorService4.entryPointDelegates[type.ordinal()];
    }

    public static com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor getInstance() {
        return TransactionMonitorService4.getTransactionMonitor();
    }
}
