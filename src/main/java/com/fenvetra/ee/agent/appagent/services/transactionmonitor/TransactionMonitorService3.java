package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;

/**
 * A part of the transaction monitor that is configured from the service's configuration and then started on the
 * instrumentation engine, where it applies its rules.
 */
public interface TransactionMonitorService3 {

    void init(ConfigData configData, IConfigManager configManager);

    void start(InstrumentationContext instrumentationContext, SnapshotService2 snapshotService);
}
