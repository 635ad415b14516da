/*
 * Decides per class name whether exit call instrumentation applies, reading prefix lists through
 * references shared with the owning monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationFilter;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lets through the classes whose name starts with one of the monitored prefixes and with none of the ignored ones.
 * The prefix lists are those of the {@link TransactionMonitor2} that made the filter, which replaces them as its
 * configuration changes.
 */
class ExitCallFilter extends InstrumentationFilter {
    /**
     * The same reference objects the owner holds, so when it sets new lists the next check uses
     * them without a new filter being made.
     */
    private final AtomicReference<List<String>> monitoredPrefixes;
    private final AtomicReference<List<String>> ignoredPrefixes;

    ExitCallFilter(TransactionMonitor2 owner, AtomicReference<List<String>> monitoredPrefixes,
                   AtomicReference<List<String>> ignoredPrefixes) {
        this.monitoredPrefixes = monitoredPrefixes;
        this.ignoredPrefixes = ignoredPrefixes;
    }

    public boolean shouldInstrumentClassInfo(ClassInstrumentationEvent event) {
        String className = event.getClassName();
        // Ignored prefixes are tested first so they win. With monitored com.a. and ignored
        // com.a.internal., com.a.internal.X is refused, com.a.Y passes, and org.Z falls through to
        // false. An empty monitored list lets nothing through.
        for (String prefix : ignoredPrefixes.get()) {
            if (className.startsWith(prefix)) {
                return false;
            }
        }
        for (String prefix : monitoredPrefixes.get()) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
