/*
 * Keeps two thread-safe tallies, one for registrations and one for rejections; the name, type and
 * naming flag passed in do not affect them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

import java.util.concurrent.atomic.AtomicLong;

/** Counts the business transactions discovery registered and those it turned away at the limit. */
public class DiscoveryListener {

    private final AtomicLong registered = new AtomicLong();
    private final AtomicLong rejected = new AtomicLong();

    public void onRegistered(String name, TransactionEntryPointType type, boolean withoutNamingConfig) {
        // Each call adds one, so a name registered twice counts twice.
        registered.incrementAndGet();
    }

    public void onRegistrationRejected(String name, TransactionEntryPointType type, boolean withoutNamingConfig) {
        rejected.incrementAndGet();
    }
}
