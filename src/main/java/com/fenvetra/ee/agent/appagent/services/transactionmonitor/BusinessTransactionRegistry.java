package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionGroupKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfig3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsSettings;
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

import java.util.Collection;
import java.util.List;

public abstract interface BusinessTransactionRegistry
{
  public abstract Collection<BusinessTransaction2> getTransactions();

  public abstract BusinessTransaction2 createTransaction(String paramString, TransactionEntryPointType paramTransactionEntryPointType, DiscoveryNamingConfig paramDiscoveryNamingConfig);

  public abstract BusinessTransaction2 getOrCreate(long paramLong, List<CallerChainEntry> paramList);

  public abstract void updateEntryPointType(String paramString, TransactionEntryPointType paramTransactionEntryPointType);

  public abstract BusinessTransaction2 createTransactionWithMetrics(String paramString, DiscoveryNamingConfig paramDiscoveryNamingConfig, TransactionEntryPointType paramTransactionEntryPointType, BusinessTransactionType paramBusinessTransactionType, MetricsSettings paramMetricsSettings, long paramLong);

  public abstract BusinessTransaction2 createTransactionIfAbsent(String paramString, DiscoveryNamingConfig paramDiscoveryNamingConfig, TransactionEntryPointType paramTransactionEntryPointType, BusinessTransactionType paramBusinessTransactionType, MetricsSettings paramMetricsSettings, long paramLong);

  public abstract BusinessTransaction2 createDefaultTransaction(String paramString, TransactionEntryPointType paramTransactionEntryPointType, BusinessTransactionType paramBusinessTransactionType, MetricsSettings paramMetricsSettings, long paramLong);

  public abstract BusinessTransaction2 createFromChain(String paramString, TransactionEntryPointType paramTransactionEntryPointType, long paramLong, List<CallerChainEntry> paramList);

  public abstract BusinessTransaction2 createFromChainNamed(String paramString, DiscoveryNamingConfig paramDiscoveryNamingConfig, TransactionEntryPointType paramTransactionEntryPointType, long paramLong, List<CallerChainEntry> paramList);

  public abstract BusinessTransaction2 getByChain(long paramLong, List<CallerChainEntry> paramList);

  public abstract ExitCallRegistry getExitCallRegistry();

  public abstract ExitCallConfig3 getExitCallConfig();

  public abstract void updateConfig(Long paramLong, SLA paramSLA, BTRequestThresholds paramBTRequestThresholds, StallConfiguration paramStallConfiguration, long[] paramArrayOfLong);

  public abstract void setDetectorIds(Long paramLong, long[] paramArrayOfLong);

  public abstract void setExcludedIds(Long paramLong, long[] paramArrayOfLong);

  public abstract void reset();

  public abstract int getTransactionCount();

  public abstract int getMaxCount();

  public abstract BusinessTransaction2 findById(Long paramLong);

  public abstract void applyConfiguration(long paramLong, BTConfiguration paramBTConfiguration);

  public abstract Collection<Long> getIds();

  public abstract void setEnabled(boolean paramBoolean);

  public abstract void loadTransactions(Collection<BusinessTransaction> paramCollection);

  public abstract ConcurrentKeyedMap<TransactionGroupKey, BusinessTransaction2> getGroupMap();

  public abstract ConcurrentKeyedMap<Long, BusinessTransaction2> getIdMap();

  public abstract Collection<BusinessTransaction2> listTransactions();

  public abstract BusinessTransaction2 findTransaction(long paramLong);

  public abstract BusinessTransaction2 getTransaction(long paramLong);

  public abstract void removeTransaction(long paramLong);

  public abstract ConcurrentKeyedMap<EntryPointRecord, ComponentKey> getEntryPointComponents();

  public abstract BusinessTransaction2 createFromEntryPoint(String paramString, TransactionEntryPointType paramTransactionEntryPointType, DiscoveryNamingConfig paramDiscoveryNamingConfig, EntryPointRecord paramEntryPointRecord);

  public abstract Collection<EntryPointRecord> getEntryPoints();

  public abstract void refresh();

  public abstract Long getIdFor(String paramString, TransactionEntryPointType paramTransactionEntryPointType);

  /** The business transaction registered under that name and entry point, or null when there is none. */
  public default BusinessTransaction2 getBusinessTransaction(String name, TransactionEntryPointType type, DiscoveryNamingConfig namingConfig) {
    Long id = getIdFor(name, type);
    return id == null ? null : findById(id);
  }

  public abstract void addEntryPoint(EntryPointRecord paramEntryPointRecord);

  public abstract void removeEntryPoint(EntryPointRecord paramEntryPointRecord);

  /** Holds the transaction settings the controller sent last. */
  public abstract com.fenvetra.ee.util.spi.ObjectHolder<Object> getTransactionSettingsHolder();

  /** The number of business transactions registered with the controller. */
  public default int getActiveCount() {
    return getMaxCount();
  }

  /** The registered business transaction of the name and entry point type, or null. */
  public default BusinessTransaction2 find(String name, TransactionEntryPointType entryPointType, DiscoveryNamingConfig namingConfig) {
    return createTransaction(name, entryPointType, namingConfig);
  }
}
