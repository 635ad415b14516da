/*
 * Contract for a pluggable piece of the transaction monitor: it receives configuration data with a
 * config manager, then the instrumentation context, snapshot service, match point settings and
 * service endpoint rules it starts with, and later fresh match point configurations.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/** A part of the transaction monitor that installs its own instrumentation rules once the monitor is active. */
public interface TransactionMonitorModule {

    void configure(ConfigData configData, IConfigManager configManager);

    void start(InstrumentationContext context, SnapshotService2 snapshotService, TransactionMatchPointConfig matchPointConfig,
            ServiceEndpointRules serviceEndpointRules);

    /**
     * Takes no arguments, so it can act only on what configure and start have already supplied.
     */
    void activate();

    void applyConfig(TransactionMatchPointConfig config);
}
