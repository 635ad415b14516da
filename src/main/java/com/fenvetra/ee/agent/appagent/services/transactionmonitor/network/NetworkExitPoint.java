/*
 * Adapts the transaction service lifecycle to the socket rule applier. init passes the
 * configuration data and config manager on, and start passes the instrumentation context and
 * snapshot service on. Both calls go through SocketRuleApplier.getInstance, so both reach whatever
 * instance that returns. The service names itself after the NETWORK exit point type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The network exit point: hands its configuration and start to the socket rule applier.
 */
public class NetworkExitPoint extends AbstractTransactionService {

    @Override
    public void init(ConfigData configData, IConfigManager configManager) {
        SocketRuleApplier.getInstance().init(configData, configManager);
    }

    @Override
    public void start(InstrumentationContext instrumentationContext, SnapshotService2 snapshotService) {
        SocketRuleApplier.getInstance().start(instrumentationContext, snapshotService);
    }

    @Override
    protected String getName() {
        // name() returns the enum constant's declared name, so the service name follows
        // TransactionExitPointType.NETWORK.
        return TransactionExitPointType.NETWORK.name();
    }
}
