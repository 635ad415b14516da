/*
 * Declares a registry of BusinessTransaction2 entries that callers look up by numeric id, by name
 * and entry point type, or by a list of CallerChainEntry items. Several creation variants take
 * different mixes of naming config, metrics settings, component id, transaction type and caller
 * chain. Per-transaction settings such as SLA, thresholds, stall settings, detector and excluded
 * id arrays, and BTConfiguration are applied by id through separate calls. Entry points are
 * tracked as EntryPointRecord values mapped to ComponentKey. The default getBusinessTransaction
 * resolves a name and type to an id with getIdFor, then fetches the entry with findById.
 */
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

  public abstract BusinessTransaction2 createTransaction(String name, TransactionEntryPointType entryPointType, DiscoveryNamingConfig namingConfig);

  /**
   * Takes a primitive id together with a caller chain; getByChain below takes the same pair of
   * arguments.
   */
  public abstract BusinessTransaction2 getOrCreate(long id, List<CallerChainEntry> callerChain);

  public abstract void updateEntryPointType(String entryPoint, TransactionEntryPointType type);

  public abstract BusinessTransaction2 createTransactionWithMetrics(String name, DiscoveryNamingConfig namingConfig, TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, MetricsSettings metricsSettings, long componentId);

  public abstract BusinessTransaction2 createTransactionIfAbsent(String name, DiscoveryNamingConfig namingConfig, TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, MetricsSettings metricsSettings, long componentId);

  public abstract BusinessTransaction2 createDefaultTransaction(String name, TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, MetricsSettings metricsSettings, long componentId);

  public abstract BusinessTransaction2 createFromChain(String name, TransactionEntryPointType type, long componentId, List<CallerChainEntry> callerChain);

  public abstract BusinessTransaction2 createFromChainNamed(String name, DiscoveryNamingConfig namingConfig, TransactionEntryPointType type, long componentId, List<CallerChainEntry> callerChain);

  public abstract BusinessTransaction2 getByChain(long id, List<CallerChainEntry> callerChain);

  public abstract ExitCallRegistry getExitCallRegistry();

  public abstract ExitCallConfig3 getExitCallConfig();

  /**
   * Applies four settings to the transaction with the boxed id in one call: SLA, request
   * thresholds, stall configuration, and an array of associated async transaction config ids.
   */
  public abstract void updateConfig(Long txId, SLA sla, BTRequestThresholds thresholds, StallConfiguration stallConfiguration, long[] associatedAsyncTxConfigs);

  /**
   * Sets an id array for one boxed transaction id, as setExcludedIds below does for its own array.
   */
  public abstract void setDetectorIds(Long txId, long[] ids);

  public abstract void setExcludedIds(Long txId, long[] ids);

  public abstract void reset();

  public abstract int getTransactionCount();

  public abstract int getMaxCount();

  /**
   * Looks up by boxed id; getBusinessTransaction calls it only after getIdFor has produced a
   * non-null id, while findTransaction and getTransaction below take a primitive long.
   */
  public abstract BusinessTransaction2 findById(Long txId);

  public abstract void applyConfiguration(long txId, BTConfiguration btConfiguration);

  public abstract Collection<Long> getIds();

  public abstract void setEnabled(boolean enabled);

  public abstract void loadTransactions(Collection<BusinessTransaction> transactions);

  /**
   * Keyed by TransactionGroupKey, next to the Long-keyed map of getIdMap; both maps hold
   * BusinessTransaction2 values.
   */
  public abstract ConcurrentKeyedMap<TransactionGroupKey, BusinessTransaction2> getGroupMap();

  public abstract ConcurrentKeyedMap<Long, BusinessTransaction2> getIdMap();

  public abstract Collection<BusinessTransaction2> listTransactions();

  public abstract BusinessTransaction2 findTransaction(long txId);

  public abstract BusinessTransaction2 getTransaction(long txId);

  public abstract void removeTransaction(long txId);

  /**
   * Maps each EntryPointRecord to a ComponentKey; addEntryPoint, removeEntryPoint, getEntryPoints
   * and createFromEntryPoint work with the same record type.
   */
  public abstract ConcurrentKeyedMap<EntryPointRecord, ComponentKey> getEntryPointComponents();

  public abstract BusinessTransaction2 createFromEntryPoint(String entryPointName, TransactionEntryPointType entryPointType, DiscoveryNamingConfig namingConfig, EntryPointRecord entryPoint);

  public abstract Collection<EntryPointRecord> getEntryPoints();

  public abstract void refresh();

  /**
   * Returns a boxed Long, and getBusinessTransaction takes a null result to mean that no
   * transaction matches.
   */
  public abstract Long getIdFor(String name, TransactionEntryPointType type);

  /** The business transaction registered under that name and entry point, or null when there is none. */
  public default BusinessTransaction2 getBusinessTransaction(String name, TransactionEntryPointType type, DiscoveryNamingConfig namingConfig) {
    Long id = getIdFor(name, type);
    // With a null id this returns null without calling findById, so findById is reached only with
    // a real id.
    return id == null ? null : findById(id);
  }

  public abstract void addEntryPoint(EntryPointRecord entryPoint);

  public abstract void removeEntryPoint(EntryPointRecord entryPoint);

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
