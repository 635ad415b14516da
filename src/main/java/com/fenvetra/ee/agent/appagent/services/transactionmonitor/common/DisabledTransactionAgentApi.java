/*
 * No-op TransactionAgentApi: every begin returns null, every end or removal returns false, and the
 * event hooks do nothing, so no transaction is ever started or tracked. It keeps only a private
 * TransactionStore as thread context, plus the transaction and pending counts given to its second
 * constructor, which it reports back unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MonitorServices;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionAgentApi;
import com.fenvetra.ee.util.spi.Scheduler;

/** The transaction demarcation while transaction monitoring is switched off: it starts and ends no transaction. */
public class DisabledTransactionAgentApi implements TransactionAgentApi {

    /**
     * A fresh store per instance, returned by getThreadContext; nothing here adds to it.
     */
    private final TransactionRegistry registry = new TransactionStore();

    /** The sizes handed over from the demarcation this one replaces, handed on to the one that replaces it. */
    private int transactionCount;
    private int pendingCount;

    /**
     * Ignores all arguments, so both counts stay 0.
     */
    public DisabledTransactionAgentApi(IConfigManager configManager, Scheduler scheduler, ConfigData configData,
                                       MonitorServices monitorServices) {
    }

    public DisabledTransactionAgentApi(IConfigManager configManager, Scheduler scheduler, InstrumentationContext context,
                                       int transactionCount, int pendingCount, MonitorServices monitorServices) {
        // Stored only to be reported by getTransactionCount and getPendingCount.
        this.transactionCount = transactionCount;
        this.pendingCount = pendingCount;
    }

    public void onConfigUpdated(ConfigData configData, IConfigManager configManager) {
    }

    public void onDataChanged(ConfigChange change) {
    }

    public void onShutdown() {
    }

    public void onInstrumentationChanged(InstrumentationContext context) {
    }

    public TransactionRegistry getThreadContext() {
        return registry;
    }

    public int getTransactionCount() {
        return transactionCount;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public boolean removeCurrentThreadFromTransaction(Throwable error) {
        // Returns false because the thread belongs to no transaction here, so nothing is removed.
        return false;
    }

    public boolean endContinuingTransactionAndRemoveCurrentThread(Throwable error) {
        return false;
    }

    public TransactionContext2 getTransactionFor(Object obj) {
        // No object is ever mapped to a transaction.
        return null;
    }

    public TransactionContext2 continueTransaction(TransactionContext2 transaction) {
        // Returns null instead of the transaction given, so no context is continued.
        return null;
    }

    public String beginOriginatingTransactionAndAddCurrentThread(String transactionName, String headerValue) {
        // No transaction is begun, so there is no id to return.
        return null;
    }

    public boolean endOriginatingTransactionAndRemoveCurrentThread() {
        return false;
    }

    public String beginContinuingTransactionAndAddCurrentThread(String transactionId, String headerValue) {
        return null;
    }

    public boolean endContinuingTransactionAndRemoveCurrentThread() {
        return false;
    }

    public boolean removeCurrentThreadFromTransaction(String message, Throwable error) {
        return false;
    }

    public String beginExternalCall(String callName, String displayName, boolean async) {
        // No external call is tracked, so no call id is returned and endExternalCall has nothing
        // to close.
        return null;
    }

    public void endExternalCall(boolean success, String details) {
    }
}
