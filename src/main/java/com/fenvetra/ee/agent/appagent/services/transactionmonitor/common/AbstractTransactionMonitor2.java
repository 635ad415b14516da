/*
 * Defines the contract for a component that keeps the set of business transactions: creating them
 * from names, entry points or caller chains, looking them up by id or group key, applying
 * controller configuration and limits, and tracking entry-point records. Subclasses supply nearly
 * all behaviour. The only concrete methods are the settings-holder getter and refresh. refresh
 * walks the id-keyed map returned by getIdMap and flushes each transaction's statistics, so a
 * transaction missing from that map is never flushed by it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfig3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsSettings;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.MapIterator;

import java.util.Collection;
import java.util.List;

/**
 * Also acts as an ErrorSubsystem and a BusinessTransactionRegistry, so one monitor instance can be
 * handed to code that expects either role.
 */
public abstract class AbstractTransactionMonitor2 implements ErrorSubsystem, BusinessTransactionRegistry {
    public abstract void start();
    public abstract void stop();
    public abstract Collection<BusinessTransaction2> getTransactions();
    public abstract BusinessTransaction2 createTransaction(String metricName, TransactionEntryPointType type, DiscoveryNamingConfig config);
    public abstract Long getIdFor(String metricName, TransactionEntryPointType type);
    /**
     * Looks a transaction up by request id and caller frames, and creates one if needed. The
     * create-style methods below take the same inputs in different combinations.
     */
    public abstract BusinessTransaction2 getOrCreate(long requestUuid, List<CallerChainEntry> callFrames);
    public abstract void updateEntryPointType(String metricName, TransactionEntryPointType type);

    public abstract BusinessTransaction2 createTransactionWithMetrics(String name, DiscoveryNamingConfig config, TransactionEntryPointType type, BusinessTransactionType btType, MetricsSettings metricsSettings, long btId);
    public abstract BusinessTransaction2 createTransactionIfAbsent(String metricName, DiscoveryNamingConfig config, TransactionEntryPointType type, BusinessTransactionType btType, MetricsSettings metricsSettings, long btId);
    public abstract BusinessTransaction2 createDefaultTransaction(String metricName, TransactionEntryPointType type, BusinessTransactionType btType, MetricsSettings metricsSettings, long btId);
    public abstract BusinessTransaction2 createFromChain(String metricName, TransactionEntryPointType type, long requestUuid, List<CallerChainEntry> callFrames);
    public abstract BusinessTransaction2 createFromChainNamed(String metricName, DiscoveryNamingConfig config, TransactionEntryPointType type, long requestUuid, List<CallerChainEntry> callFrames);
    public abstract BusinessTransaction2 getByChain(long transactionId, List<CallerChainEntry> callFrames);

    public abstract ExitCallRegistry getExitCallRegistry();
    public abstract ExitCallConfig3 getExitCallConfig();

    /**
     * Ids are boxed Long here and in setDetectorIds, setExcludedIds and findById. They are
     * primitive long in applyConfiguration, findTransaction, getTransaction and removeTransaction,
     * so only the boxed forms can be handed null.
     */
    public abstract void updateConfig(Long transactionId, SLA transactionSLA, BTRequestThresholds requestSLA, StallConfiguration stallConfiguration, long[] excludes);
    public abstract void setDetectorIds(Long transactionId, long[] excludes);
    public abstract void setExcludedIds(Long transactionId, long[] excludes);
    public abstract void reset();

    public abstract int getTransactionCount();
    public abstract int getMaxCount();
    public abstract BusinessTransaction2 findById(Long transactionId);

    public abstract void applyConfiguration(long transactionId, BTConfiguration config);
    public abstract Collection<Long> getIds();

    public abstract void setEnabled(boolean b);
    public abstract void loadTransactions(Collection<BusinessTransaction> updateTransactions);
    /**
     * Two map views are exposed, one keyed by TransactionGroupKey and one by numeric id. refresh
     * relies only on the id view.
     */
    public abstract ConcurrentKeyedMap<TransactionGroupKey, BusinessTransaction2> getGroupMap();
    public abstract ConcurrentKeyedMap<Long, BusinessTransaction2> getIdMap();
    public abstract Collection<BusinessTransaction2> listTransactions();

    public abstract BusinessTransaction2 findTransaction(long btId);
    public abstract BusinessTransaction2 getTransaction(long transactionId);
    public abstract void setLimit(int txLimit);
    public abstract void setThreshold(int threshold);
    public abstract void removeTransaction(long btId);

    /**
     * Maps each entry-point record to a ComponentKey. addEntryPoint and removeEntryPoint at the
     * end of the class take the same record type.
     */
    public abstract ConcurrentKeyedMap<EntryPointRecord,ComponentKey> getEntryPointComponents();
    public abstract BusinessTransaction2 createFromEntryPoint(String metricName, TransactionEntryPointType type, DiscoveryNamingConfig config, EntryPointRecord record);
    public abstract Collection<EntryPointRecord> getEntryPoints();

    /**
     * Created once per monitor with a null initial value. The field is final, so every caller of
     * the getter receives this same holder instance.
     */
    private final com.fenvetra.ee.util.spi.ObjectHolder<Object> transactionSettingsHolder = new com.fenvetra.ee.util.spi.ObjectHolder<Object>(null);

    public com.fenvetra.ee.util.spi.ObjectHolder<Object> getTransactionSettingsHolder() {
        return transactionSettingsHolder;
    }
    /**
     * Flushes buffered statistics of the transactions registered by id. It does nothing when the
     * id map is empty.
     */
    public void refresh() {
        // The flag is read once before the loop, so a change during iteration does not alter how
        // many transactions get flushed.
        int guard = AgentFlags.primaryGuard;
        // The iterator yields untyped values, which are cast to BusinessTransaction2 one at a
        // time.
        MapIterator iterator = getIdMap().valueIterator();
        while (iterator.hasNext()) {
            ((BusinessTransaction2) iterator.next()).getStatistics().flush();
            // When the primary guard is non-zero the loop stops after one flush, so only the first
            // transaction the iterator yields is flushed. When it is zero, every transaction in
            // the id map is flushed.
            if (guard != 0) break;
        }
    }

    public abstract void addEntryPoint(EntryPointRecord existing);
    public abstract void removeEntryPoint(EntryPointRecord record);
}
