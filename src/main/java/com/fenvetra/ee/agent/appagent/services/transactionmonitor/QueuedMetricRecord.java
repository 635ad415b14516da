/*
 * The contract for the part of the transaction monitor that holds the current transaction
 * definitions. getDefinitions returns them, and applyDefinitions replaces them against an
 * instrumentation context. The other methods are lifecycle hooks and a property change callback;
 * MetricRecordFallback implements all of them as no-ops.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/**
 * The part of the transaction monitor service that applies the transaction definitions of the agent's
 * configuration: configured, prepared and started with the service, and told of changed properties.
 */
public interface QueuedMetricRecord {

    void configure(ConfigData configData, IConfigManager configManager);

    void prepare(ConfigData configData);

    /**
     * The flag says whether the default interceptors should be set up when starting.
     */
    void start(InstrumentationContext context, boolean configureDefaultInterceptors);

    void activate();

    void propertyChanged(String serviceName, String propertyName, String value);

    TransactionConfig getDefinitions();

    void applyDefinitions(TransactionConfig transactionConfig, InstrumentationContext context);

    void flush();
}
