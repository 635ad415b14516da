/*
 * Extends ITransactionDemarcator with the service's lifecycle callbacks, transaction counts and
 * calls that move threads out of transactions or hand transactions between threads. The default
 * methods configure, handleConfigChange, shutdown, start and getTransactionRegistry only forward
 * to onConfigUpdated, onDataChanged, onShutdown, onInstrumentationChanged and getThreadContext. An
 * implementation therefore supplies the on... methods, and each pair of names then behaves alike.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRegistry;

/**
 * The transaction demarcation the transaction monitor service offers: it is configured and shut down with the
 * service, and moves threads into and out of transactions.
 */
public interface TransactionAgentApi extends ITransactionDemarcator {

    void onConfigUpdated(ConfigData configData, IConfigManager configManager);

    void onDataChanged(ConfigChange change);

    void onShutdown();

    void onInstrumentationChanged(InstrumentationContext context);

    TransactionRegistry getThreadContext();

    int getTransactionCount();
    int getPendingCount();

    boolean removeCurrentThreadFromTransaction(Throwable error);

    boolean endContinuingTransactionAndRemoveCurrentThread(Throwable error);

    /** The transaction handed off with the given object, taken out of the hand-off map, or null. */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 getTransactionFor(Object obj);

    /** Starts the handed-off transaction on the current thread; null where none is started. */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 continueTransaction(
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 transaction);

    /**
     * Overriding onConfigUpdated changes configure as well, but overriding configure alone leaves
     * direct callers of onConfigUpdated as they were.
     */
    default void configure(ConfigData configData, IConfigManager configManager) {
        onConfigUpdated(configData, configManager);
    }

    default void handleConfigChange(ConfigChange change) {
        onDataChanged(change);
    }

    default void shutdown() {
        onShutdown();
    }

    default void start(InstrumentationContext context) {
        onInstrumentationChanged(context);
    }

    /**
     * Returns exactly what getThreadContext returns, so the two names can be used interchangeably.
     */
    default TransactionRegistry getTransactionRegistry() {
        return getThreadContext();
    }
}
