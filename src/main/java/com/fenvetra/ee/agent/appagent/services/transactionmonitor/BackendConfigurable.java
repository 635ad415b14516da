/*
 * Declares what the transaction monitor needs from a backend handler: setup with config data and
 * the config manager, a start with the instrumentation context and snapshot service, discovery
 * rules for its exit point type, and a flag for whether any rules exist.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;

public interface BackendConfigurable {

    void init(ConfigData configData, IConfigManager configManager);

    void start(InstrumentationContext instrumentationContext, SnapshotService2 snapshotService);

    /** Takes the backend discovery rules the controller sent for the handler's exit point type. */
    void configure(com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ExitCallConfiguration configuration, boolean discoveryEnabled);

    void setHasRules(boolean hasRules);

    boolean isEnabled();
}
