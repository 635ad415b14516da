/*
 * Serves as a base for entry-point interceptors whose only setup work is registering one
 * transaction definition. A subclass passes a business transaction type and an entry point type to
 * the constructor. When initializeState runs, those two values and the inherited monitor service
 * form an EntryPointTransactionDefinition that is registered with the inherited state holder. The
 * initialize, doStart and stop hooks do nothing here, and configuration comes from
 * DefaultConfigSource.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.util.BranchFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public abstract class TransactionMonitorBaseInterceptor
    extends AbstractMatchPointHandler
{
    /**
     * Both values are set once at construction and read only by initializeState, so a subclass
     * cannot change which definition gets registered.
     */
    private final BusinessTransactionType transactionType;
    private final TransactionEntryPointType entryPointType;

    protected TransactionMonitorBaseInterceptor(BusinessTransactionType type, TransactionEntryPointType entryPointType)
    {
        this.transactionType = type;
        this.entryPointType = entryPointType;
    }

    /**
     * Final and empty, so subclasses cannot react to configuration data here; doStart, by
     * contrast, stays overridable.
     */
    @Override
    public final void initialize(ConfigData newConfig, IConfigManager manager)
    {
    }

    @Override
    public void doStart(InstrumentationContext context, SnapshotService2 snapshotService)
    {
    }

    @Override
    public final void stop()
    {
    }

    @Override
    public final ConfigSource getConfigFactory()
    {
        return DefaultConfigSource.getInstance();
    }

    @Override
    protected final void initializeState()
    {
        int flowGuard = BranchFlags.flowGuard;
        // A new definition object is built on each call, from this instance's constructor
        // arguments and the inherited monitor service.
        this.stateHolder.register(new EntryPointTransactionDefinition(this.monitorService, this.transactionType,
                this.entryPointType));
        if (flowGuard != 0) {
            BranchFlags.flowToggle = !BranchFlags.flowToggle;
        }

    }

}
