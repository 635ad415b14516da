/*
 * The contract for a group of instrumentation rules, used in three steps: init reads the rules
 * from configuration data, start receives the instrumentation context and snapshot service, and
 * applyRules applies the rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;

/**
 * A set of instrumentation rules of one kind of call: read from the configuration, then applied through the
 * instrumentation engine once the service starts.
 */
public interface RuleSet {

    void init(ConfigData configData, IConfigManager configManager);

    void start(InstrumentationContext instrumentationContext, SnapshotService2 snapshotService);

    /**
     * Takes no arguments, so it can only use what init and start stored.
     */
    void applyRules();
}
