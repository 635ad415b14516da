/*
 * Plugs the RMI exit point into the transaction service lifecycle: init hands the configuration to
 * its registrar, start passes the instrumentation context and snapshot service on to it and then
 * activates it, and the service's name is the RMI exit point type's name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The RMI exit point service: when the transaction monitor starts, it runs the RMI rule registrar, which installs the
 * server interceptors, the correlation header injectors and the JRMP exit interceptor.
 */
public class RmiExitPoint extends AbstractTransactionService {
    /**
     * One registrar per service instance, shared by init and start, so the configuration given to
     * init is the one start runs with.
     */
    private final RmiTransactionRuleRegistrar registrar = new RmiTransactionRuleRegistrar();

    @Override
    public void init(ConfigData configData, IConfigManager configManager) {
        registrar.configure(configData, configManager);
    }

    @Override
    public void start(InstrumentationContext context, SnapshotService2 snapshotService) {
        // The registrar is started before it is activated; the last two start arguments are passed
        // as null.
        registrar.start(context, snapshotService, null, null);
        registrar.activate();
    }

    @Override
    protected String getName() {
        return TransactionExitPointType.RMI.name();
    }
}
