/*
 * load looks up the snapshot service once, then walks the transaction monitor's shared array of
 * entry point delegates. Each delegate that is present, not yet started and allowed is configured
 * with the configuration data and the kernel's configuration manager, then started with the
 * instrumentation context and that snapshot service.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.KernelServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;

/**
 * Once all services run, configures and starts the entry point handlers the transaction monitor service has not
 * started yet, so that their instrumentation is applied with the service's.
 */
public class ServiceChannelLoader {

    private final InstrumentationContext instrumentationContext;
    private final ConfigData configData;
    private final KernelServiceContext serviceContext;

    public ServiceChannelLoader(InstrumentationContext instrumentationContext, ConfigData configData,
                                KernelServiceContext serviceContext) {
        this.instrumentationContext = instrumentationContext;
        this.configData = configData;
        this.serviceContext = serviceContext;
    }

    public void load() {
        SnapshotService snapshotService = (SnapshotService) serviceContext.getService(SnapshotService.class);
        // Null slots are skipped, and so are delegates already started, so a second load call
        // starts only the ones still pending.
        for (EntryPointDelegate delegate : TransactionMonitorService4.entryPointDelegates) {
            if (delegate != null && !delegate.isStarted() && delegate.isAllowed()) {
                // Each delegate is configured immediately before its own start, rather than all of
                // them being configured first.
                delegate.configure(configData, serviceContext.getKernel().getConfigManager());
                delegate.start(instrumentationContext, snapshotService);
            }
        }
    }
}
