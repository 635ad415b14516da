/*
 * Starts the Amazon client exit point when the monitor starts, by creating a registrar from the
 * instrumentation context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionService;

/**
 * The exit point of the Amazon client: binds its interceptors and starts their rules when the transaction monitor
 * starts.
 */
public class AmazonClientMonitorService extends AbstractTransactionService {
    private AmazonMonitorRegistrar registrar;

    @Override
    public void start(InstrumentationContext instrumentationContext, SnapshotService2 snapshotService) {
        // Each call to start replaces the previous registrar, and the interceptors are bound
        // before the registrar is started.
        registrar = new AmazonMonitorRegistrar(instrumentationContext);
        registrar.bindInterceptors();
        registrar.start();
    }

    @Override
    protected String getName() {
        // The service is named after its runtime class, so a subclass reports its own simple name.
        return getClass().getSimpleName();
    }
}
