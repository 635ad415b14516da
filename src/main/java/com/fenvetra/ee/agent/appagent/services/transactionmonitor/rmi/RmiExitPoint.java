package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

/** The RMI exit point service: installs the JRMP exit interceptor when the transaction monitor starts. */
public class RmiExitPoint extends AbstractTransactionService {
    private static final Logger logger = Logger.getLogger(RmiExitPoint.class);

    @Override
    public void start(InstrumentationContext context, SnapshotService2 snapshotService) {
        TransactionMonitorRmiRegistrar.bindInterceptor();
        TransactionMonitorRmiRegistrar.install(logger, context);
    }

    @Override
    protected String getName() {
        return TransactionExitPointType.RMI.name();
    }
}
