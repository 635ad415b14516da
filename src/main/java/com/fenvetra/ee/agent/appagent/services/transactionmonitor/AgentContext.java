package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.CallTypeRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumTransactionManager;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The transaction monitor's view of the running agent: the transaction context of the current thread, and the
 * monitor and settings the interceptors reach through it.
 */
public class AgentContext {

    private static final AgentContext INSTANCE = new AgentContext();

    /** The most exit call names given a correlation id. */
    private static final int MAX_EXIT_CALL_NAMES = 10000;

    private static volatile TransactionMonitorService5 configurationService;

    private final ExitCallTracker exitCallTracker = new ExitCallTracker(MAX_EXIT_CALL_NAMES);

    private final ThreadLocal<TransactionContext> currentTransaction = new ThreadLocal<TransactionContext>();

    private volatile BusinessTransactionRegistry businessTransactionRegistry;

    private volatile boolean captureForced;

    /** Transactions not started because the agent was disabled, overloaded or unregistered. */
    private final AtomicLong skippedTransactions = new AtomicLong();

    /** The end user monitoring state of the request the thread serves, made on the thread's first use. */
    private final ThreadLocal<EumTransactionManager> eumContext = new ThreadLocal<EumTransactionManager>() {
        @Override
        protected EumTransactionManager initialValue() {
            return new EumTransactionManager();
        }
    };

    public static AgentContext getInstance() {
        return INSTANCE;
    }

    public static AgentContext getCurrent() {
        return INSTANCE;
    }

    public static void register(TransactionMonitorService5 service) {
        configurationService = service;
    }

    public static TransactionMonitor getTransactionMonitor() {
        return TransactionMonitorService4.getTransactionMonitor();
    }

    public static TransactionMonitor getAgentConfig() {
        return getTransactionMonitor();
    }

    public static String getComponentId() {
        return TransactionMonitorService4.getComponentIdString();
    }

    public static int getSlowThreshold() {
        return TransactionMonitorService4.getSlowThreshold();
    }

    public boolean isDisabled() {
        return !TransactionMonitorService4.monitoringEnabled;
    }

    public IConfigurationChannel getConfigChannel() {
        return getTransactionMonitor().getConfigurationChannel();
    }

    public IConfigurationChannel getConfigurationChannel() {
        return getConfigChannel();
    }

    /** The channel to the controller, which also names this agent's controller, machine, node and component. */
    public IConfigurationChannel getAgentInfo() {
        return getConfigChannel();
    }

    public IConfigurationChannel getComponentInfo() {
        return getConfigChannel();
    }

    public ExitCallTracker getExitCallTracker() {
        return exitCallTracker;
    }

    public IConfigManager getConfigManager() {
        return getTransactionMonitor().getConfigManager();
    }

    /** The async transaction configs the controller sent last, or null. */
    public AsyncTransactionConfigs getAsyncTransactionConfigs() {
        return getTransactionMonitor().getAsyncTransactionConfigs();
    }

    public IConfigManager getConfigService() {
        return getConfigManager();
    }

    public IConfigManager getAgentServices() {
        return getConfigManager();
    }

    public BusinessTransactionRegistry getBusinessTransactionRegistry() {
        return businessTransactionRegistry;
    }

    public void skipTransaction() {
        skippedTransactions.incrementAndGet();
    }

    public void recordSkippedTransaction() {
        skipTransaction();
    }

    public void countSkippedTransaction() {
        skipTransaction();
    }

    /** @return true when every call of the current transactions is to be captured */
    public boolean isCaptureForced() {
        return captureForced;
    }

    public TransactionRegistry getTransactionRegistry() {
        return TransactionMonitorService4.getTransactionRegistry();
    }

    public InstrumentationContext getInstrumentationContext() {
        return getTransactionMonitor().getInstrumentationContext();
    }

    public InstrumentationContext getInstrumentationEngine() {
        return getInstrumentationContext();
    }

    /** The transaction monitor service's context, which holds the JVM's instrumentation. */
    public ServiceContext2 getAgentContext() {
        return getTransactionMonitor().getServiceContext();
    }

    public InstrumentationContext getServiceContext() {
        return getInstrumentationContext();
    }

    public CommonServices getEventService() {
        return getTransactionMonitor().getEventService();
    }

    public SnapshotService getSnapshotService() {
        return getTransactionMonitor().getSnapshotService();
    }

    /** Where the interceptors register the calls to a named class as calls of a type. */
    public CallTypeRegistry getCallTypeRegistry() {
        return getSnapshotService();
    }

    public CallTypeRegistry getCallRegistry() {
        return getSnapshotService();
    }

    public EumTransactionManager getEumContext() {
        return eumContext.get();
    }

    public EumTransactionManager getEUMContext() {
        return eumContext.get();
    }

    public TransactionContext getCurrentTransaction() {
        return currentTransaction.get();
    }

    public TransactionContext getCurrentContext() {
        return currentTransaction.get();
    }

    public TransactionContext getCurrentTransactionContext() {
        return currentTransaction.get();
    }

    public void setCurrentTransaction(TransactionContext transaction) {
        currentTransaction.set(transaction);
    }

    public void clearCurrentTransaction() {
        currentTransaction.remove();
    }

    public void resetThreadContext() {
        currentTransaction.remove();
    }

    public void activate(TransactionContext transaction) {
        transaction.setActive(true);
    }

    public void detachTransaction(TransactionContext transaction) {
        transaction.setActive(false);
        if (currentTransaction.get() == transaction) {
            currentTransaction.remove();
        }
    }

    /** The runtime state of the current thread's transaction, or null when the thread runs none. */
    public TransactionContext getTransactionContext() {
        return currentTransaction.get();
    }

    /** The transaction running on the current thread, or null. */
    public TransactionContext2 getCurrentRunContext() {
        TransactionContext context = currentTransaction.get();
        return context == null ? null : context.getRunContext();
    }

    public TransactionContext getTransactionContext2() {
        return currentTransaction.get();
    }

    public TransactionContext getRequestContext() {
        return currentTransaction.get();
    }

    public TransactionContext getActiveTransaction() {
        return currentTransaction.get();
    }

    /** The record of the current thread's transaction, or null when the thread runs none. */
    public TransactionRecord getTransactionRecord() {
        TransactionContext transaction = currentTransaction.get();
        return transaction == null ? null : transaction.getSession();
    }

    public TransactionRecord getCurrentRecord() {
        return getTransactionRecord();
    }

    public TransactionRecord getCurrentTransactionRecord() {
        return getTransactionRecord();
    }

    public TransactionRecord getActiveRecord() {
        return getTransactionRecord();
    }

    public TransactionRecord getSession() {
        return getTransactionRecord();
    }

    public TransactionNode getCurrentNode() {
        TransactionContext2 state = getTransactionContext();
        return state == null ? null : state.getCurrentNode();
    }

    public TransactionNode getCurrentTransactionNode() {
        return getCurrentNode();
    }
}
