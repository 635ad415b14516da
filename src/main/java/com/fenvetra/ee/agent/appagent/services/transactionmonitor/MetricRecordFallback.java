/*
 * Implements QueuedMetricRecord as a no-op for every step except the definitions. applyDefinitions
 * stores the given configuration without using the context, and getDefinitions returns that
 * configuration. Nothing is configured, started, activated or flushed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/**
 * The transaction definitions while monitoring is off: they are kept, so that they apply when monitoring is
 * switched on again, but nothing is instrumented for them.
 */
class MetricRecordFallback implements QueuedMetricRecord {

    /**
     * Volatile, so definitions set on one thread are seen by getDefinitions on another thread. The
     * field is null until applyDefinitions is first called.
     */
    private volatile TransactionConfig definitions;

    public void configure(ConfigData configData, IConfigManager configManager) {
    }

    public void prepare(ConfigData configData) {
    }

    public void start(InstrumentationContext context, boolean configureDefaultInterceptors) {
    }

    public void activate() {
    }

    public void propertyChanged(String serviceName, String propertyName, String value) {
    }

    public TransactionConfig getDefinitions() {
        return definitions;
    }

    public void applyDefinitions(TransactionConfig transactionConfig, InstrumentationContext context) {
        // Passing null replaces earlier definitions with null.
        definitions = transactionConfig;
    }

    public void flush() {
    }
}
