package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallFrame;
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
import com.fenvetra.ee.util.javaspecific.MapAdapter;
import com.fenvetra.ee.util.javaspecific.MapIterator;

import java.util.Collection;
import java.util.List;

public abstract class AbstractTransactionMonitor2 implements ErrorSubsystem, BusinessTransactionRegistry {
    public abstract void start();
    public abstract void stop();
    public abstract Collection<BusinessTransaction2> getTransactions();
    public abstract BusinessTransaction2 createTransaction(String metricName, TransactionEntryPointType type, DiscoveryNamingConfig config);
    public abstract Long findTransactionId(String metricName, TransactionEntryPointType type);
    public abstract BusinessTransaction2 createTransactionFromSamples(long requestUuid, List<CallFrame> callFrames);
    public abstract void removeTransaction(String metricName, TransactionEntryPointType type);

    public abstract BusinessTransaction2 createNamedTransaction(String name, DiscoveryNamingConfig config, TransactionEntryPointType type, BusinessTransactionType btType, MetricsSettings metricsSettings, long btId);
    public abstract BusinessTransaction2 createDiscoveredTransaction(String metricName, DiscoveryNamingConfig config, TransactionEntryPointType type, BusinessTransactionType btType, MetricsSettings metricsSettings, long btId);
    public abstract BusinessTransaction2 createTypedTransaction(String metricName, TransactionEntryPointType type, BusinessTransactionType btType, MetricsSettings metricsSettings, long btId);
    public abstract BusinessTransaction2 createTransactionWithSamples(String metricName, TransactionEntryPointType type, long requestUuid, List<CallFrame> callFrames);
    public abstract BusinessTransaction2 createDiscoveredTransactionWithSamples(String metricName, DiscoveryNamingConfig config, TransactionEntryPointType type, long requestUuid, List<CallFrame> callFrames);
    public abstract BusinessTransaction2 findTransactionBySamples(long transactionId, List<CallFrame> callFrames);

    public abstract ExitCallRegistry getExitCallRegistry();
    public abstract ExitCallConfig3 getExitCallConfig();

    public abstract void updateTransactionConfig(Long transactionId, SLA transactionSLA, BTRequestThresholds requestSLA, StallConfiguration stallConfiguration, long[] excludes);
    public abstract void setTransactionIds(Long transactionId, long[] excludes);
    public abstract void setTransactionIdsAlt(Long transactionId, long[] excludes);
    public abstract void reset();

    public abstract int getTransactionCount();
    public abstract int getActiveCount();
    public abstract BusinessTransaction2 getTransactionById(Long transactionId);

    public abstract void applyConfiguration(long transactionId, BTConfiguration config);
    public abstract Collection<Long> getTransactionIds();

    public abstract void setEnabled(boolean b);
    public abstract void updateTransactions(Collection<BusinessTransaction> updateTransactions);
    public abstract MapAdapter<TransactionGroupKey, BusinessTransaction2> getRequestMap();
    public abstract MapAdapter<Long, BusinessTransaction2> getTransactionMap();
    public abstract Collection<BusinessTransaction2> getAllTransactions();

    public abstract BusinessTransaction2 getTransactionByKey(long btId);
    public abstract BusinessTransaction2 findTransactionByKey(long transactionId);
    public abstract void setLimit(int txLimit);
    public abstract void setThreshold(int threshold);
    public abstract void removeById(long btId);

    public abstract MapAdapter<EntryPointRecord,ComponentKey> getPolicyMap();
    public abstract BusinessTransaction2 createTransactionForPolicy(String metricName, TransactionEntryPointType type, DiscoveryNamingConfig config, EntryPointRecord record);
    public abstract Collection<EntryPointRecord> getPolicies();

    private final com.fenvetra.ee.util.spi.ObjectHolder<Object> transactionSettingsHolder = new com.fenvetra.ee.util.spi.ObjectHolder<Object>(null);

    public com.fenvetra.ee.util.spi.ObjectHolder<Object> getTransactionSettingsHolder() {
        return transactionSettingsHolder;
    }
    public void flush() {
        int guard = AgentFlags.primaryGuard;
        MapIterator iterator = getTransactionMap().valueIterator();
        while (iterator.hasNext()) {
            ((BusinessTransaction2) iterator.next()).getStatistics().flush();
            if (guard != 0) break;
        }
    }

    public abstract void addPolicy(EntryPointRecord existing);
    public abstract void removePolicy(EntryPointRecord record);
}
